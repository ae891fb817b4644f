package ixdeno.client.clipboard;

/**
 * Receives clipboard text to be shown in the UI.
 */
public interface ClipboardListener {

	/**
	 * isRemoteUpdate is true when the text came from another device.
	 */
	void setClipboardTextInUIOnUiThread(String clipboardTextFromMemory, boolean isRemoteUpdate);
	
}
