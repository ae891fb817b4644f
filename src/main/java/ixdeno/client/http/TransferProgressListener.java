/*
 * Callbacks a DownloadProcess reports to as a download starts, advances by whole percent, fails or
 * completes.
 */
package ixdeno.client.http;

public interface TransferProgressListener {

    public void transferStatusUpdate(String uuidStr, int val);
    public void transferStarted(String uuidStr);
    public void transferError(DownloadProcess downloadProcess);
    public void transferCompleted(DownloadProcess downloadProcess);
}
