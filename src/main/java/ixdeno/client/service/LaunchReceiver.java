package ixdeno.client.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ixdeno.client.utils.DeviceDetails;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.ReferUtil;

/**
 * Receives the install referrer (Play Store INSTALL_REFERRER) and posts it back to the referral
 * server. LaunchActivity also hands it the referrer from the Install Referrer API.
 */
public class LaunchReceiver extends BroadcastReceiver {

    private static final String INSTALL_REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER";

    public LaunchReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !INSTALL_REFERRER_ACTION.equals(intent.getAction())) {
            return;
        }
        final String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        //the broadcast may start the process before any screen has read the device id it is posted with
        if (Global.DEVICEID_OR_SERIAL == null) {
            DeviceDetails.getDeviceDetails(context);
        }
        //network call: off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReferUtil.postBackReferrerURL(referrer);
            }
        }).start();
    }
}
