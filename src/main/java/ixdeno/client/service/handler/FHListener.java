/*
 * Callbacks signalling completion of a file or child-folder put, per activity ID.
 */
package ixdeno.client.service.handler;

public interface FHListener {
	public void putFileCompleted(String activityID);
	public void putChildFolderCompleted(String activityID);
}
