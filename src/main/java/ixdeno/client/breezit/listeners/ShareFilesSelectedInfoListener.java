/*
 * Receives the current number of selected share files from ShareFilesSelectedInfoImpl.
 */
package ixdeno.client.breezit.listeners;

public interface ShareFilesSelectedInfoListener {

	public void updateShareFilesSelectedInfo(int shareFilesSelectedCnt);
	
}
