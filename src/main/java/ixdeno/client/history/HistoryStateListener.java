/*
 * Callback interface for the completion of history fetch and clear requests.
 */
package ixdeno.client.history;

public interface HistoryStateListener {
    public void historyReceived(boolean historyOutput);
    public void historyCleared(String clearedStatus);
}
