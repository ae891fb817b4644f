package ixdeno.client.fcm;

import android.os.AsyncTask;

import ixdeno.client.utils.DeviceDetails;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.concurrent.Executors;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private String TAG = "IxdenoFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        String fcmRegToken = FirebaseInstanceId.getInstance().getToken();
        // FCM may start the process for this call alone, before any screen has read the device id
        if (Global.DEVICEID_OR_SERIAL == null) {
            DeviceDetails.getDeviceDetails(this);
        }
        
        if(Util.isNetworkAvailable(this)) {
            sendFCMRegistrationTokenToServer(fcmRegToken);
        }
    }

    private void sendFCMRegistrationTokenToServer(final String fcmRegToken){
        // nor has any screen made the executor then
        if (Global.executor == null) {
            Global.executor = Executors.newFixedThreadPool(Global.nThreads);
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                System.out.println("*====== MyFirebaseInstanceIDService -> sendFCMRegistrationTokenToServer");
            }

            @Override
            protected Void doInBackground(Void... params) {

                FCMUtil.sendFCMRegistrationTokenToServer(fcmRegToken);
                
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                
               Global.FCM_REG_TOKEN_SENT_TO_SERVER = true;
            }
        }.executeOnExecutor(Global.executor);

    }
}
