/*
 * Drives the receiving side of a transfer. init stores the activity, context and hotspot helper,
 * and registers the activity as SessionManager's progress listener. scanForHotspotList parses a
 * scanned barcode whose value starts with "BRZ" into a QRCodeParser. It then asks HotspotConnector
 * to join the described hotspot, with this object as the listener. When connectedToHotspot reports
 * success, it records the SSID and shows the status on the activity.
 * startReceivingFiles_FromSender then stores the hotspot and device IP addresses in Global and
 * asks SessionManager to start the download on the QR code's port. init must run before scanning,
 * because the other methods use the context and activity it sets.
 */
package ixdeno.client.breezit;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import ixdeno.client.breezit.transfer.SessionManager;
import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.QRCodeParser;
import ixdeno.client.utils.SendReceiveUtil;
import ixdeno.client.wifidirect.api.WifiHotSpotsGet;
import ixdeno.client.wifidirect.api.WifiStatus;
import ixdeno.client.wifidirect.api.listener.HotspotStateListener;

import com.google.android.gms.vision.barcode.Barcode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ShareFilesControllerReceiver implements HotspotStateListener {
    public static ShareFilesControllerReceiver SINGLETON = new ShareFilesControllerReceiver();

    private Context context = null;

    /**
     * Created in init and handed to HotspotConnector for the Wi-Fi checks.
     */
    WifiStatus wifiStatus = null;

    private WifiHotSpotsGet wifiHotSpotsGet = null;
    private ShareFilesActivityReceiver shareFilesActivityReceiver = null;
    private Barcode barcode = null;
    /**
     * Replaced on each accepted scan; startReceivingFiles_FromSender reads its communicationPort.
     */
    QRCodeParser qrCodeParser = null;

    private ShareFilesControllerReceiver() {
    }

    void init(ShareFilesActivityReceiver shareFilesActivityReceiver, Context context, WifiHotSpotsGet wifiHotSpotsGet) {
        this.shareFilesActivityReceiver = shareFilesActivityReceiver;

        this.context = context;

        this.wifiHotSpotsGet = wifiHotSpotsGet;

        wifiStatus = new WifiStatus(context);

        // Progress from SessionManager is routed to the activity from this point on.
        SessionManager.SINGLETON.receiverProgressListener = this.shareFilesActivityReceiver;
    }

    /**
     * checks hotspot status and returns hotspot name, "mobilehotspot" if the app is not allowed to read it, or null
     */
    String isHotspotOn() {
        try {
            WifiManager wifimanager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // getWifiApState is looked up by name through reflection, so a missing method raises
            // an exception that is caught below and gives null.
            Method method = wifimanager.getClass().getMethod("getWifiApState");

            int tmp = (Integer) method.invoke(wifimanager);

            // Only the state value 13 leads to reading the hotspot configuration; any other value
            // falls through to null.
            if (tmp == 13) {

                Method method2 = wifimanager.getClass().getMethod("getWifiApConfiguration");
                WifiConfiguration wifiConfig = (WifiConfiguration) method2.invoke(wifimanager);

                return wifiConfig.SSID;
            }
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Log.logException("ShareFilesControllerReceiver -> isHotspotOn() -> SecurityException: " + e.getMessage(), e);

            //flag that needed permission is missing
            if (e.getTargetException().getMessage() != null) {
                if (e.getTargetException().getMessage().toLowerCase().contains("app not allowed")) {
                    return "mobilehotspot";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.logException("ShareFilesControllerReceiver -> isHotspotOn() -> Exception: " + e.getMessage(), e);

            return null;
        }

        return null;
    }

    /**
     * When mobile data is on, this asks WifiStatus to route traffic over Wi-Fi and then waits 3 s
     * on the calling thread. With mobile data off it returns at once. The duration of each step is
     * logged.
     */
    void checkAndSetNetworkTransportWIFI() {
        try {

            long sTime = System.currentTimeMillis();

            boolean flagMobileDataEnabled = new WifiStatus(context).isMobileDataEnabled();
            Log.addLogEntryWithSysout("ShareFilesControllerReceiver -> checkAndSetNetworkTransportWIFI() -> isMobileDataEnabled: " + flagMobileDataEnabled + " " + (System.currentTimeMillis() - sTime) + " ms");

            if(flagMobileDataEnabled) {
                sTime = System.currentTimeMillis();
                new WifiStatus(context).setNetworkTransportWIFI();
                Log.addLogEntryWithSysout("ShareFilesControllerReceiver -> checkAndSetNetworkTransportWIFI() -> setNetworkTransportWIFI: " + (System.currentTimeMillis() - sTime) + " ms");
                // This pause comes before startReceivingFiles_FromSender re-reads the device IP.
                Thread.sleep(3000);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.logException("ShareFilesControllerReceiver -> checkAndSetNetworkTransportWIFI(): " + e.getMessage(), e);
        }
    }

    void turnOffHotspot(WifiManager.LocalOnlyHotspotReservation mReservation) {

        try {
            // Up to Android 7.1 the hotspot helper switches the hotspot off. Later versions close
            // the LocalOnlyHotspotReservation instead, and a null reservation means nothing is
            // done.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                if (wifiHotSpotsGet != null) wifiHotSpotsGet.startHotSpot(false);
            } else {
                if (mReservation != null) mReservation.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.logException("ShareFilesControllerReceiver -> turnOffHotspot(): " + e.getMessage(), e);
        }
    }

    /**
     * method to programmatically switch off hotspot
     */
    private void turnOffMobileHotspot() {
        // Reads the current hotspot configuration and passes it back to setWifiApEnabled with
        // false, both through reflection; any failure is only printed.
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Method getConfigMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
            WifiConfiguration wifiConfig = (WifiConfiguration) getConfigMethod.invoke(wifiManager);

            Method method = wifiManager.getClass().getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(wifiManager, wifiConfig, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //returns current hotspot IP address, after connecting
    private InetAddress getHotspotIPAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The DHCP server address is the gateway that gave this device its address, and it is used
        // as the sender's IP.
        return (intToInetAddress(wm.getDhcpInfo().serverAddress));
    }

    private InetAddress intToInetAddress(int hostAddress) {
        // The int holds the address lowest byte first. For example, 0x0101A8C0 gives the bytes C0,
        // A8, 01, 01, which is 192.168.1.1.
        byte[] addressBytes = { (byte)(0xff & hostAddress),
                (byte)(0xff & (hostAddress >> 8)),
                (byte)(0xff & (hostAddress >> 16)),
                (byte)(0xff & (hostAddress >> 24)) };

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // getByAddress rejects only arrays of an illegal length, and this array always has 4
            // bytes.
            throw new AssertionError();
        }
    }

    //parses the scanned QR code and connects to the sender's hotspot
    void scanForHotspotList(Barcode barcode) {
        this.barcode = barcode;

        final String readValue = barcode.rawValue;

        // Codes without the "BRZ" prefix are ignored with no feedback. rawValue must not be null
        // here.
        if(readValue.startsWith("BRZ") == false) return;

        qrCodeParser = new QRCodeParser();

        qrCodeParser.parseQRCodeRawValue(readValue);

        // Passing this object as the listener is what routes the connection result to
        // connectedToHotspot.
        HotspotConnector.SINGLETON.checkAndConnectToHotspot(shareFilesActivityReceiver, context, wifiHotSpotsGet, wifiStatus, qrCodeParser, this);
    }



    @Override
    public void connectedToHotspot(final String netSSID, final boolean isConnectedToSelectedAP) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void ... params) {
                if(isConnectedToSelectedAP == false) {
                    shareFilesActivityReceiver.showConnectionStatusOnUIThread("Failed to connect to: " + netSSID);

                    Log.addLogEntryWithSysout("ShareFilesControllerReceiver -> connectedToHotspot() -> Failed to connect to: " + netSSID);
                } else {
                    // The SSID is taken from the current connection info rather than from netSSID.
                    Global.CONNECTED_TO_HOTSPOT_SSID = wifiHotSpotsGet.getConnectionInfo().getSSID();

                    shareFilesActivityReceiver.showConnectionStatusOnUIThread("Connected to: " + wifiHotSpotsGet.getConnectionInfo().getSSID());

                    Log.addLogEntryWithSysout("ShareFilesControllerReceiver -> connectedToHotspot() -> Connected to: " + wifiHotSpotsGet.getConnectionInfo().getSSID());

                    // This runs inside the background task, so its IP lookups and 3 s wait do not
                    // block the UI.
                    startReceivingFiles_FromSender();
                }

                return null;
            }

            protected void onPostExecute(Void result) {
            }
        }.executeOnExecutor(Global.executor);
    }

    private void startReceivingFiles_FromSender() {
        try {
            Global.HOTSPOT_IP = getHotspotIPAddress(context);

            checkAndSetNetworkTransportWIFI();

            // The device IP is read again after the transport switch, and the old value is kept in
            // MY_PREVIOUS_IP.
            updateDeviceIPAddress();

            Log.addLogEntryWithSysout("ShareFilesControllerReceiver -> startReceivingFiles_FromSender() -> Global.MY_IP: " + Global.MY_IP + ", Global.HOTSPOT_IP: " + Global.HOTSPOT_IP);
        } catch (Exception e) {
            e.printStackTrace();
            Log.logException("ShareFilesControllerReceiver -> startReceivingFiles_FromSender() -> doInBackground(): " + e.getMessage(), e);
        }

        //start receiving files from connected sender
        try {
            // This step runs even if the address setup above failed, so the download is attempted
            // with whatever values Global then holds.
            SessionManager.SINGLETON.checkAndInitiateDownloadTransfer(qrCodeParser.communicationPort);
        } catch (Exception e) {
            e.printStackTrace();
            Log.logException("ShareFilesControllerReceiver -> startTransfer(): " + e.getMessage(), e);
        }
    }

    private void updateDeviceIPAddress() {
        Global.MY_PREVIOUS_IP = Global.MY_IP;

        // Global.MY_IP is logged after this call, next to the value saved before it.
        SendReceiveUtil.SINGLETON.getDeviceIPAddress(context);

        Log.addLogEntryWithSysout("*====== device Global.MY_PREVIOUS_IP: " + Global.MY_PREVIOUS_IP);
        Log.addLogEntryWithSysout("*====== device Global.MY_IP: " + Global.MY_IP);
    }

}
