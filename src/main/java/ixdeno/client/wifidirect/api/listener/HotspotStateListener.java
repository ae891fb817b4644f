package ixdeno.client.wifidirect.api.listener;

/**
 * Told by WifiHotSpotsGet how an attempt to join a hotspot ended.
 */
public interface HotspotStateListener {

    /**
     * netSSID is the network that was tried; isConnectedToSelectedAP is true only when the device
     * is now connected to it.
     */
    void connectedToHotspot(String netSSID, boolean isConnectedToSelectedAP);
}
