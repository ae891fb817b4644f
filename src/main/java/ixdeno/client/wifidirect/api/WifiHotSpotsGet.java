/*
 * Joins a Wi-Fi hotspot from its SSID, password and security type, disconnects from it again, and
 * toggles or queries the device's own access point through hidden WifiManager methods found by
 * reflection. connectToHotspot_New stores the credentials and resets the retry count. On API 29+
 * it then files a network request with a WifiNetworkSpecifier and binds the process once the
 * network is available. On older versions it chains AsyncTasks on Global.executor that add a
 * WifiConfiguration, connect, poll the supplicant state and retry. Outcomes reach the caller
 * through HotspotStateListener.connectedToHotspot. removeNetwork on API 29+ relies on the manager
 * and callback stored by the last connect call.
 */
package ixdeno.client.wifidirect.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;
import ixdeno.client.wifidirect.api.listener.HotspotStateListener;

import java.lang.reflect.Method;
import java.util.List;

public class WifiHotSpotsGet {
    private WifiManager mWifiManager;
    private Context mContext;
    /**
     * Set by each connectToHotspot_New call and read by every outcome path, so it must be set
     * before any connect path runs.
     */
    private HotspotStateListener hotspotStateListener = null;
    /**
     * Credentials and type are kept in fields because the background tasks and the API 29+
     * callback read them after connectToHotspot_New has returned.
     */
    private String netSSID = null;
    private String netPwd = null;
    private String netType = null;
    /**
     * CONNECT_ATTEMPT counts retries since the last connectToHotspot_New. With a max of 5, the
     * pre-Q connect task runs at most six times: the first try plus five retries. netId holds the
     * id from addNetwork; it is -1 before that call and also when the add fails.
     */
    private int CONNECT_ATTEMPT,CONNECT_ATTEMPT_MAX=5,netId=-1;
    /**
     * Set on API 29+ when a request is filed; removeNetwork_AndroidQ treats null as nothing to
     * remove.
     */
    private ConnectivityManager connectivityManager = null;
    /**
     * The callback of the outstanding request, kept so that it can be unregistered later.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;


    public WifiHotSpotsGet(Context context) {
        this.mContext = context;
        this.mWifiManager = (WifiManager) (context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }

    /**
     * On API 29+ this clears the process binding and unregisters the callback, which releases the
     * requested network, and networkName is ignored. On older versions the network is removed only while it is the
     * connected one.
     */
    public boolean removeNetwork(String networkName){
        // An exception from either path is reported as false rather than thrown.
        boolean disconnected = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                disconnected = removeNetwork_AndroidQ();
            } else {
                disconnected = removeNetwork_BeforeAndroidQ(networkName);
            }
        }catch (Exception e){
            e.printStackTrace();
            disconnected = false;
        }
        return disconnected;
    }

    /**
     * Clearing the binding first moves the app's traffic back to the default network before the
     * request is released. Unregistering a callback that is not registered throws, and the catch
     * turns that into false.
     */
    private boolean removeNetwork_AndroidQ() {
        boolean disconnected = false;
        try{
            if(connectivityManager == null){
                disconnected = false;
            }else{
                connectivityManager.bindProcessToNetwork(null);
                connectivityManager.unregisterNetworkCallback(networkCallback);
                disconnected =  true;
            }
        }catch (Exception e){
            disconnected = false;

        }
        return  disconnected;
    }

    /**
     * Acts only when the active network is connected and its SSID, with quotes removed, matches
     * networkName ignoring case. In that case the current network id is removed and the saved list
     * is written.
     */
    private boolean removeNetwork_BeforeAndroidQ(String networkName) {
        boolean disconnected = false;
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected() && ((getConnectionInfo().getSSID().replaceAll("\"", "")).equalsIgnoreCase(networkName.replaceAll("\"", "")))) {
                int netId = getConnectionInfo().getNetworkId();
                mWifiManager.removeNetwork(netId);
                mWifiManager.saveConfiguration();
                disconnected = true;
            }
        }
        return disconnected;
    }

    /**
     * Stores the target and listener, resets the retry count, and starts the path for the running
     * API level. The returned true only means a path was started; the outcome arrives later
     * through hotspotStateListener. netType is read only below API 29, where it must be None, WPA
     * or WEP; the API 29+ request uses netPwd as a WPA2 passphrase.
     */
    public boolean connectToHotspot_New(String netSSID, String netPwd, String netType,
                                        HotspotStateListener hotspotStateListener) {
        this.hotspotStateListener = hotspotStateListener;
        this.netSSID = netSSID;
        this.netPwd = netPwd;
        this.netType = netType;
        CONNECT_ATTEMPT = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectToNetwork_AndroidQ();
        } else {
            saveConfigurationAndConnectToNetwork_BeforeAndroidQ();
        }

        return true;
    }

    /**
     * This is used for saving the hotspot network configuration and connecting to it
     * on Android versions below Android Q.
     */
    private void saveConfigurationAndConnectToNetwork_BeforeAndroidQ() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                Log.addLogEntryWithSysout("WifiHotspotsGet -> saveConfigurationAndConnectToNetwork_BeforeAndroidQ()");
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Returns true once the configuration is added and the enable sequence has run,
                // even if no saved network matched the SSID. An unsupported netType returns false
                // at once.
                boolean status = false;
                try {
                    WifiConfiguration wifiConfiguration = new WifiConfiguration();
                    // WifiConfiguration expects the SSID and WPA key in double quotes. The same
                    // quoted form is used to find the entry in the saved list below.
                    wifiConfiguration.SSID = "\"" + netSSID + "\"";
                    if (netType.equalsIgnoreCase("None")) {
                        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    } else if (netType.equalsIgnoreCase("WPA")) {
                        wifiConfiguration.preSharedKey = "\"" + netPwd + "\"";
                        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    } else if (netType.equalsIgnoreCase("WEP")) {
                        // The WEP key goes in slot 0, which wepTxKeyIndex selects for
                        // transmitting.
                        wifiConfiguration.wepKeys[0] = "\"" + netPwd + "\"";
                        wifiConfiguration.wepTxKeyIndex = 0;
                        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    } else {
                        return status;
                    }
                    // A high priority makes the supplicant prefer this network over other saved
                    // ones.
                    wifiConfiguration.priority = 99999;

                    // netId is kept for the later connect task.
                    netId = mWifiManager.addNetwork(wifiConfiguration);

                    List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
                    // The saved list is searched for the quoted SSID. The first match is enabled
                    // with enableNetwork(id, true), which also disables other networks, and Wi-Fi
                    // then reconnects.
                    for (WifiConfiguration i : list) {
                        if (i.SSID != null && i.SSID.equals("\"" + netSSID + "\"")) {
                            Log.pr("rht", "WifiConfiguration SSID " + i.SSID);


                            boolean isDisconnected = mWifiManager.disconnect();
                            Log.pr("rht", "isDisconnected : " + isDisconnected);

                            boolean isEnabled = mWifiManager.enableNetwork(i.networkId, true);
                            Log.pr("rht", "isEnabled : " + isEnabled);

                            boolean isReconnected = mWifiManager.reconnect();
                            Log.pr("rht", "isReconnected : " + isReconnected);
                            break;
                        }
                    }
                    status = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    status = false;
                    Log.logException("WifiHotspotsGet -> saveConfigurationAndConnectToNetwork_BeforeAndroidQ -> Exception: " + e.getMessage(), e);
                }
                return status;
            }

            @Override
            protected void onPostExecute(Boolean configurationSaved) {
                // onPostExecute runs on the main thread, so the failure toast it may lead to can
                // be shown directly.
                saveConfigurationStatus_BeforeAndroidQ(configurationSaved);
            }
        }.executeOnExecutor(Global.executor);
    }

    /**
     * This is used for connecting to the hotspot network on AndroidQ+ devices.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void connectToNetwork_AndroidQ() {
        Log.addLogEntryWithSysout("WifiHotspotsGet -> connectToNetwork_AndroidQ()");
        try {
            // The specifier matches only this SSID, secured with a WPA2 passphrase.
            WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(netSSID)
                    .setWpa2Passphrase(netPwd)
                    .build();

            // Requests carry the INTERNET capability by default. Removing it lets a hotspot
            // without internet access satisfy the request.
            NetworkRequest networkRequestBuilder = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build();

            connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // A callback left from an earlier call is unregistered first, so only one request is
            // outstanding and removeNetwork_AndroidQ targets the latest one.
            if (networkCallback != null) {
                removeNetwork_AndroidQ();
            }

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    try {

                        super.onAvailable(network);
                        // Binding routes this process's sockets over the hotspot even though the
                        // system does not make it the default network.
                        connectivityManager.bindProcessToNetwork(network);
                        Log.addLogEntryWithSysout("AndroidQ+ connected to wifi ");
                        connectedToNetworkStatus_AndroidQ(true);
                    } catch (Exception e) {
                        Log.logException("WifiHotspotsGet -> connectToNetwork_AndroidQ() -> onAvailable: " + e);
                    }
                }

                @Override
                public void onUnavailable() {
                    try {
                        super.onUnavailable();
                        Log.addLogEntryWithSysout("AndroidQ+ could not connect to wifi");
                        // onUnavailable fires when the request cannot be met, for example when the
                        // user dismisses the system connection dialog. It is reported to the
                        // listener as a failed connection.
                        connectionCancelledByUserOrNetworkUnavailable_AndroidQ();
                    } catch (Exception e) {
                        Log.logException("WifiHotspotsGet -> connectToNetwork_AndroidQ() -> onUnavailable: " + e);
                    }
                }
            };

            if (connectivityManager != null) {

                try {
                    // A failure to file the request is only logged, so no listener call follows
                    // it.
                    connectivityManager.requestNetwork(networkRequestBuilder, networkCallback);
                } catch (Exception e) {
                    Log.logException(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.logException(e);
            connectionCancelledByUserOrNetworkUnavailable_AndroidQ();
        }
    }

    /**
     * This is used for connecting to the hotspot network after saving network configuration
     * on Android versions below Android Q.
     */
    private void connectToNetwork_BeforeAndroidQ() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                Log.addLogEntryWithSysout("WifiHotspotsGet -> connectToNetwork()");
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean connectionStatus = false;
                try {

                    // Each run repeats the disconnect, enable and reconnect steps for netId, so
                    // every retry restarts the association.
                    mWifiManager.disconnect();
                    mWifiManager.enableNetwork(netId, true);
                    mWifiManager.reconnect();
                    mWifiManager.setWifiEnabled(true);
                    String networkState = getConnectionInfo().getSupplicantState().toString().toLowerCase();

                    // Wait up to 10 seconds for the supplicant to complete the connection
                    for (int i = 0; i < 20; i++) {
                        // The state is checked before each 500 ms sleep, so the loop sleeps at
                        // most 20 times. A final read after the loop decides the result, which is
                        // true only for COMPLETED.
                        if (networkState.equalsIgnoreCase("completed")) {
                            break;
                        }
                        networkState = getConnectionInfo().getSupplicantState().toString().toLowerCase();
                        Thread.sleep(500);
                    }
                    networkState = getConnectionInfo().getSupplicantState().toString().toLowerCase();
                    connectionStatus = networkState.equalsIgnoreCase("completed");
                } catch (Exception e) {
                    e.printStackTrace();
                    connectionStatus = false;
                }
                return connectionStatus;
            }

            @Override
            protected void onPostExecute(Boolean connectionStatus) {
                connectedToNetworkStatus_BeforeAndroidQ(connectionStatus);
            }
        }.executeOnExecutor(Global.executor);
    }

    /**
     * SSIDs are compared without quotes and ignoring case, so a reported "\"Lab\"" matches "lab".
     * No active network, a disconnected one, or any exception gives false.
     */
    public boolean isConnectedToSelectedAP(String ssid) {
        boolean isConnected = false;
        try {
            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected() && ((getConnectionInfo().getSSID().replaceAll("\"", "")).equalsIgnoreCase(ssid.replaceAll("\"", "")))) {
                    isConnected = true;
                }
            }
        } catch (Exception e) {
            isConnected = false;
            e.printStackTrace();
        }
        return isConnected;
    }

    /**
     * A scan is requested only while Wi-Fi is on. The result only says whether the request was
     * accepted; scan results arrive separately.
     */
    public boolean startScan() {
        if (mWifiManager.isWifiEnabled()) {
            return mWifiManager.startScan();
        } else {
            return false;
        }
    }

    /**
     * Turns Wi-Fi off first, then looks for the hidden setWifiApEnabled among WifiManager's
     * declared methods and calls it with a null configuration. Returns false when the method is
     * absent or the call throws; true only means the call returned.
     */
    public boolean startHotSpot(boolean enabled) {
        mWifiManager.setWifiEnabled(false);
        Method[] wmMethods = mWifiManager.getClass().getDeclaredMethods();
        for (Method method : wmMethods) {
            if (method.getName().equals("setWifiApEnabled")) {
                try {
                    method.invoke(mWifiManager, null, enabled);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Calls the hidden isWifiApEnabled through reflection; any lookup or invocation failure is
     * reported as false.
     */
    public boolean isWifiApEnabled() {
        try {
            Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
            boolean enabled = (Boolean) method.invoke(mWifiManager);
            return enabled;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public WifiInfo getConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }

    /**
     * This is used to get status of wifi network configuration got saved for further connection to
     * AP hotspot network.
     * This is applicable for Android versions below Android Q.
     */
    private void saveConfigurationStatus_BeforeAndroidQ(boolean configurationSaved) {
        if (configurationSaved) {
            connectToNetwork_BeforeAndroidQ();
        } else {
            // A failed configuration step ends here with a toast and no listener call.
            Toast.makeText(mContext, "Could not connect to: " + netSSID, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This is used to get status of connection to the hotspot network.
     * This is applicable for Android versions below Android Q.
     */
    private void connectedToNetworkStatus_BeforeAndroidQ(boolean connectionStatus) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Connection is judged by isConnectedToSelectedAP(netSSID), which needs an active,
                // connected network with that SSID.
                boolean connected = false;
                try {
                    getConnectionInfo().getSupplicantState();
                    connected = isConnectedToSelectedAP(netSSID);
                } catch (Throwable t) {
                    t.printStackTrace();
                    connected = false;
                }
                return connected;
            }

            @Override
            protected void onPostExecute(Boolean connected) {
                try {
                    // While still disconnected and under CONNECT_ATTEMPT_MAX, the count rises and
                    // the connect task starts again; otherwise the final result goes to the
                    // listener. With a max of 5, a failed fifth retry is reported as false.
                    if (!connected && CONNECT_ATTEMPT < CONNECT_ATTEMPT_MAX) {
                        CONNECT_ATTEMPT++;
                        Log.addLogEntryWithSysout("WifiHotspotsGet -> connectedToNetworkStatus_BeforeAndroidQ() -> onPostExecute() -> " +
                                "Connection is not established. Retry: " + CONNECT_ATTEMPT);
                        connectToNetwork_BeforeAndroidQ();
                    } else {
                        hotspotStateListener.connectedToHotspot(netSSID, connected);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }.executeOnExecutor(Global.executor);
    }

    /**
     * This is used to get status of connection to the hotspot network.
     * This is applicable for Android Q+ devices.
     */
    private void connectedToNetworkStatus_AndroidQ (boolean connectionStatus) {
            try {
                // If the listener call throws, the error is logged and the listener is called
                // again with false.
                if (!connectionStatus && CONNECT_ATTEMPT < CONNECT_ATTEMPT_MAX) {
                    CONNECT_ATTEMPT++;
                    Log.addLogEntryWithSysout("WifiHotspotsGet -> connectedToNetworkStatus_AndroidQ() -> " +
                            "Connection is not established. Retry: " + CONNECT_ATTEMPT);
                    connectToNetwork_AndroidQ();
                } else {
                    hotspotStateListener.connectedToHotspot(netSSID, connectionStatus);
                }
            } catch (Throwable t) {
                Log.logException(t);
                hotspotStateListener.connectedToHotspot(netSSID, false);
            }
    }

    /**
     * This is used to notify when the connection has been cancelled by user or network is not
     * available.
     * This is applicable for Android Q+ devices.
     */
    private void connectionCancelledByUserOrNetworkUnavailable_AndroidQ() {
            try {
                // Errors from the listener call, including a listener that was never set, are only
                // logged.
                hotspotStateListener.connectedToHotspot(netSSID, false);
            } catch (Throwable t) {
                Log.logException(t);
            }
    }
}
