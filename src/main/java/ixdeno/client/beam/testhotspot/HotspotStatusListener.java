/*
 * Receives results of saving a network configuration and joining a network.
 */
package ixdeno.client.beam.testhotspot;

public interface HotspotStatusListener {
    public void saveConfigurationStatus(boolean returnStatus);
    public void connectedToNetworkStatus(boolean isConnected);
}
