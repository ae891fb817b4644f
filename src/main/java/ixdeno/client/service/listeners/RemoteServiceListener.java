/*
 * Receives requests to start remote service status, optionally WAN-only.
 */
package ixdeno.client.service.listeners;

public interface RemoteServiceListener {
	public void startRemoteServiceStatus(boolean wanOnly);
}
