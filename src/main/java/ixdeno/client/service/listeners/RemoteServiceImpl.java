/*
 * Process-wide holder for one RemoteServiceListener: adding a listener replaces any earlier one,
 * and startRemoteServiceStatus forwards the wanOnly flag to it, doing nothing until a listener is
 * set.
 */
package ixdeno.client.service.listeners;

public class RemoteServiceImpl {

	public static RemoteServiceImpl SINGLETON = new RemoteServiceImpl();
	
	private RemoteServiceListener remoteServiceListener;
	
	private RemoteServiceImpl() {
		
	}
	
	public void addRemoteServiceListener(RemoteServiceListener listener) {
		this.remoteServiceListener = listener;
	}
	
	public void startRemoteServiceStatus(boolean wanOnly){
		if(this.remoteServiceListener != null)
			this.remoteServiceListener.startRemoteServiceStatus(wanOnly);
	}
	
}
