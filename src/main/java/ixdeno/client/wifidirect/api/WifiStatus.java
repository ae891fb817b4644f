package ixdeno.client.wifidirect.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import ixdeno.client.log.Log;

/**
 * Wi-Fi and mobile data state of this device, and binding the app's traffic to Wi-Fi.
 */
public class WifiStatus {
    /**
     * How long checkWifi(1) waits for Wi-Fi to come on, polling every WIFI_ON_POLL_MS.
     */
    private static final long WIFI_ON_WAIT_MAX_MS = 10000;
    private static final long WIFI_ON_POLL_MS = 500;

    private Context mContext;
    private WifiManager mWifiManager;
    private ConnectivityManager connectivityManager;

    public WifiStatus(Context context) {
        this.mContext = context;
        this.mWifiManager = (WifiManager) (context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        this.connectivityManager = (ConnectivityManager) (context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * mode 0 only tells whether Wi-Fi is on. mode 1 turns Wi-Fi on when it is off and waits for it,
     * up to WIFI_ON_WAIT_MAX_MS. Returns whether Wi-Fi is on afterwards.
     */
    public boolean checkWifi(int mode) {
        try {
            if (mode == 1 && !mWifiManager.isWifiEnabled()) {
                mWifiManager.setWifiEnabled(true);
                long waited = 0;
                while (!mWifiManager.isWifiEnabled() && waited < WIFI_ON_WAIT_MAX_MS) {
                    Thread.sleep(WIFI_ON_POLL_MS);
                    waited += WIFI_ON_POLL_MS;
                }
            }
            return mWifiManager.isWifiEnabled();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return mWifiManager.isWifiEnabled();
        } catch (Exception e) {
            Log.logException("WifiStatus -> checkWifi(): " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Whether mobile data is switched on in the settings (whether or not it is connected now).
     */
    public boolean isMobileDataEnabled() {
        try {
            return Settings.Global.getInt(mContext.getContentResolver(), "mobile_data", 0) == 1;
        } catch (Exception e) {
            Log.logException("WifiStatus -> isMobileDataEnabled(): " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Asks for a Wi-Fi network (a hotspot has no internet, so internet is not required) and, once
     * it is available, binds the whole process to it, so sockets use Wi-Fi even while mobile data
     * is on. Returns at once; the binding happens in the callback.
     */
    public void setNetworkTransportWIFI() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            connectivityManager.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    boolean bound;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        bound = connectivityManager.bindProcessToNetwork(network);
                    } else {
                        bound = ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    Log.addLogEntryWithSysout("WifiStatus -> setNetworkTransportWIFI() -> bound to Wi-Fi: " + bound);
                }
            });
        } catch (Exception e) {
            Log.logException("WifiStatus -> setNetworkTransportWIFI(): " + e.getMessage(), e);
        }
    }
}
