package ixdeno.client.wifidirect.api;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import ixdeno.client.log.Log;

import java.lang.reflect.Method;

/**
 * Creates and starts this device's Wi-Fi hotspot through the hidden WifiManager methods
 * setWifiApConfiguration and setWifiApEnabled. Those exist only up to Android 7.1 (API 25) for
 * apps; where they are missing both calls return false.
 */
public class WifiHotSpotsSet {
    private WifiManager mWifiManager;
    /**
     * The configuration last applied by setHotSpot; startHotSpot starts the hotspot with it.
     */
    private WifiConfiguration wifiConfiguration = null;

    public WifiHotSpotsSet(Context context) {
        this.mWifiManager = (WifiManager) (context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
    }

    /**
     * Sets the hotspot's name and password: an empty (or null) password makes an open network,
     * otherwise WPA2-PSK. Returns whether the configuration was applied.
     */
    public boolean setHotSpot(String ssid, String pwd) {
        WifiConfiguration config = new WifiConfiguration();
        // An access point takes its name as is, without the quotes used for networks to join.
        config.SSID = ssid;
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        if (pwd == null || pwd.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
            config.preSharedKey = pwd;
        }
        try {
            Method method = mWifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            Object result = method.invoke(mWifiManager, config);
            boolean applied = (result == null) || Boolean.TRUE.equals(result);
            if (applied) {
                wifiConfiguration = config;
            }
            return applied;
        } catch (NoSuchMethodException e) {
            Log.addLogEntryWithSysout("WifiHotSpotsSet -> setHotSpot() -> setWifiApConfiguration is not available");
            return false;
        } catch (Exception e) {
            Log.logException("WifiHotSpotsSet -> setHotSpot(): " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Turns the hotspot on (with the configuration from setHotSpot) or off. Wi-Fi is switched off
     * before the hotspot starts, because the two cannot run together. Returns false when
     * setWifiApEnabled is missing or fails.
     */
    public boolean startHotSpot(boolean enabled) {
        try {
            if (enabled) {
                mWifiManager.setWifiEnabled(false);
            }
            Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            Object result = method.invoke(mWifiManager, wifiConfiguration, enabled);
            return (result == null) || Boolean.TRUE.equals(result);
        } catch (NoSuchMethodException e) {
            Log.addLogEntryWithSysout("WifiHotSpotsSet -> startHotSpot() -> setWifiApEnabled is not available");
            return false;
        } catch (Exception e) {
            Log.logException("WifiHotSpotsSet -> startHotSpot(): " + e.getMessage(), e);
            return false;
        }
    }
}
