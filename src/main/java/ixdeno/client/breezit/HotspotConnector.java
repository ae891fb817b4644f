/*
 * Joins the sender's hotspot that a parsed QR code describes. checkAndConnectToHotspot stores the
 * hotspot helper, the parser and the listener in fields. It then runs a task on Global.executor
 * that opens the location prompt and checks Wi-Fi. If checkWifi(0) passes, it connects at once.
 * Otherwise, on Android Q and later it only opens Wi-Fi settings; on older versions it switches
 * off this device's own hotspot if it is on, calls checkWifi(1) and then connects.
 * connectToHotspot reads the fields set by the latest checkAndConnectToHotspot call, so it must
 * not run before one.
 */
package ixdeno.client.breezit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import ixdeno.client.LocationOnOff_Similar_To_Google_Maps;
import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.QRCodeParser;
import ixdeno.client.wifidirect.api.WifiHotSpotsGet;
import ixdeno.client.wifidirect.api.WifiStatus;
import ixdeno.client.wifidirect.api.listener.HotspotStateListener;

class HotspotConnector {
    public static HotspotConnector SINGLETON = new HotspotConnector();
    /**
     * Request code sent with the Wi-Fi settings screen on Android Q and later, so the activity's
     * result for that screen comes back with this value.
     */
    final int WIFI_TRIGGER_CODE = 9011;

    private WifiHotSpotsGet wifiHotSpotsGet = null;

    private QRCodeParser qrCodeParser = null;

    private HotspotStateListener hotspotStateListener = null;

    HotspotConnector() {
    }


    void checkAndConnectToHotspot(final Activity shareFilesActivityReceiver, final Context context, WifiHotSpotsGet wifiHotSpotsGet, final WifiStatus wifiStatus, QRCodeParser qrCodeParser, HotspotStateListener hotspotStateListener) {
        // These fields are overwritten on each call, so connectToHotspot uses the parser and
        // listener of the most recent request.
        this.wifiHotSpotsGet = wifiHotSpotsGet;

        this.qrCodeParser = qrCodeParser;

        this.hotspotStateListener = hotspotStateListener;

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Boolean doInBackground(Void...params) {
                //prompt for location settings to be enabled
                Intent intent = new Intent(context, LocationOnOff_Similar_To_Google_Maps.class);
                // startActivity returns without waiting for the prompt, so the Wi-Fi check below
                // runs while the prompt is still open.
                context.startActivity(intent);
                try {
                    if (wifiStatus.checkWifi(0) == true) {
                        connectToHotspot();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Intent panelIntent = new Intent("android.settings.WIFI_SETTINGS");

                            // On Q and later no connect attempt is made here; the user is only
                            // sent to Wi-Fi settings.
                            shareFilesActivityReceiver.startActivityForResult(panelIntent, WIFI_TRIGGER_CODE);
                        } else {
                            // If this device is serving its own hotspot, it is switched off before
                            // checkWifi(1) and the connect attempt.
                            if(wifiHotSpotsGet.isWifiApEnabled()) {
                                wifiHotSpotsGet.startHotSpot(false);
                            }

                            wifiStatus.checkWifi(1);

                            connectToHotspot();
                        }
                    }
                } catch (Exception e) {
                    // Failures are only logged; the task still returns true, and onPostExecute
                    // ignores the result.
                    Log.logException("HotspotConnector -> checkAndConnectToHotspot(): " + e.getMessage(), e);
                }
                return true;
            }

            protected void onPostExecute(Boolean result) {
            }

        }.executeOnExecutor(Global.executor);
    }

    void connectToHotspot() {
        // The scan is started but its results are not awaited before the connect request.
        wifiHotSpotsGet.startScan();

        // The boolean only marks that the request was sent. The connection outcome goes to the
        // listener passed in, such as ShareFilesControllerReceiver.connectedToHotspot.
        boolean flagReqSent = wifiHotSpotsGet.connectToHotspot_New(qrCodeParser.selectedHotspot/*ssid*/, qrCodeParser.selectedHotspotPwd, qrCodeParser.selectedHotspotType, hotspotStateListener);

        if (flagReqSent) {
            Log.addLogEntryWithSysout("HotspotConnector -> connectToHotspot() -> SENT CONNECT COMMAND to: " + qrCodeParser.selectedHotspot);
        }
    }

}
