/*
 * Process-wide relay that passes the count of selected share files to at most one registered
 * listener. Adding a listener replaces any earlier one, and an update with none registered is
 * dropped.
 */
package ixdeno.client.breezit.listeners;

public class ShareFilesSelectedInfoImpl {
	public static ShareFilesSelectedInfoImpl SINGLETON = new ShareFilesSelectedInfoImpl();
	
	private ShareFilesSelectedInfoListener shareFilesSelectedInfoListener;
	
	private ShareFilesSelectedInfoImpl(){}
	
	public void updateShareFilesSelectedInfo(int shareFilesSelectedCnt){
		if(null != shareFilesSelectedInfoListener){
			shareFilesSelectedInfoListener.updateShareFilesSelectedInfo(shareFilesSelectedCnt);
		}
	}
	
	public void addShareFilesSelectedInfoListener(ShareFilesSelectedInfoListener listener){
		this.shareFilesSelectedInfoListener = listener;
	}
	
	public void removeShareFilesSelectedInfoListener(){
		this.shareFilesSelectedInfoListener = null;
	}
}
