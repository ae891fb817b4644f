/*
 * Looks up an international dialing code for a two-letter country code from a fixed four-entry
 * table, and finds the user's country from the SIM or, on non-CDMA phones, from the network.
 */
package ixdeno.client.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Locale;

class CountryCodeUtil {
    private static HashMap<String, Integer> countryCodeMap = new HashMap<String, Integer>();

    static {
        countryCodeMap.put("IN", 91);
        countryCodeMap.put("US", 1);
        countryCodeMap.put("GB", 44);
        countryCodeMap.put("AU", 61);
    }

    /**
     * Returns -1 for any code outside the table; keys are uppercase, so "in" gives -1 unless
     * uppercased first, as getUserCountryISO does.
     */
    static int getCountryCode(String iso) {
        if (countryCodeMap.containsKey(iso)) {
            return countryCodeMap.get(iso);
        }
        return -1;
    }

    static String getUserCountryISO(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String sim_iso = tm.getSimCountryIso();
            // Only a two-letter value is accepted, uppercased with Locale.US, e.g. "gb" becomes
            // "GB".
            if (sim_iso != null && sim_iso.length() == 2)
                return sim_iso.toUpperCase(Locale.US);

            boolean isCDMA = (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA);

            // The network country is used only when the phone is not CDMA; returns null if neither
            // source gives two letters or a call throws.
            if (!isCDMA) {
                String network_iso = tm.getNetworkCountryIso();
                if (network_iso != null && network_iso.length() == 2)
                    return network_iso.toUpperCase(Locale.US);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
