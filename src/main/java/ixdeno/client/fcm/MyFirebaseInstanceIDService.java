package ixdeno.client.fcm;

import android.os.AsyncTask;

import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private String TAG = "IxdenoFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        String fcmRegToken = FirebaseInstanceId.getInstance().getToken();
        
        if(Util.isNetworkAvailable(this)) {
            sendFCMRegistrationTokenToServer(fcmRegToken);
        }
    }

    private void sendFCMRegistrationTokenToServer(final String fcmRegToken){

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
