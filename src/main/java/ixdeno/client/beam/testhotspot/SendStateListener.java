/*
 * Callbacks reporting each sending step, from switching Wi-Fi on, through the hotspot join, to the
 * receiver socket check.
 */
package ixdeno.client.beam.testhotspot;

public interface SendStateListener {

    void switchWifiOnResult();

    void scanForNetworkResult();

    void showNetworksResult();

    void connectedToHotspot(boolean resultIsConnected);

    void enableGoogleLocationServiceResult();

    void receiverConnectionEstablished(boolean socketIsOK);
}
