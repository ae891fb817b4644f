/*
 * Copies OS version, build properties, the MAC address from Util and an encoded device identifier
 * into Global static fields, then logs them in one line. Code reading these Global fields needs
 * this method to have run first.
 */
package ixdeno.client.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import ixdeno.client.log.Log;

public class DeviceDetails {
    public static void getDeviceDetails(Context context) {
        Global.OSVER = System.getProperty("os.version");                            // OS version
        Global.VERSIONRELEASE = android.os.Build.VERSION.RELEASE;                   // Version
        Global.DEVICE = android.os.Build.DEVICE;                                    // Device
        Global.MODEL = android.os.Build.MODEL;                                      // Model
        Global.PRODUCT = android.os.Build.PRODUCT;                                  // Product
        Global.BRAND = android.os.Build.BRAND;                                      // Brand
        Global.DISPLAY = android.os.Build.DISPLAY;                                  // Display
        Global.BuildID = android.os.Build.ID;                                       // BuildID
        Global.MANUFACTURER = android.os.Build.MANUFACTURER;                        // Manufacturer
        Global.USER = android.os.Build.USER;
        Global.HOST = android.os.Build.HOST;
        // The MAC address is stored but left out of the logged summary below.
        Global.MAC_ADDRESS = Util.getMacAddress();

        // From Android P on, ANDROID_ID is used, and before that Build.SERIAL.
        String normalizedDeviceId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID) : Build.SERIAL;
        // The id is trimmed, passed through EncryptionUtil.encode and lowercased, and the same
        // value is reused as the Cognito end-user identifier.
        Global.DEVICEID_OR_SERIAL = EncryptionUtil.encode(normalizedDeviceId.trim()).toLowerCase();
        Global.AMAZON_COGNITO_END_USER_IDENTIFIER = Global.DEVICEID_OR_SERIAL;

        String devDetails = "OSVER = " + Global.OSVER + ", VERSIONRELEASE: " + Global.VERSIONRELEASE + ", DEVICE: " + Global.DEVICE +
                ", MODEL: " + Global.MODEL + ", PRODUCT: " + Global.PRODUCT + ", BRAND: " + Global.BRAND + ", DISPLAY: " + Global.DISPLAY +
                ", BuildID: " + Global.BuildID + ", MANUFACTURER: " + Global.MANUFACTURER + ", DEVICEID_OR_SERIAL: " + Global.DEVICEID_OR_SERIAL +
                ", USER: " + Global.USER + ", HOST: " + Global.HOST;
        Log.addLogEntryWithSysout("====Device Details: " + devDetails + "====");
    }
}
