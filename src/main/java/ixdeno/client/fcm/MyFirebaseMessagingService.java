package ixdeno.client.fcm;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ixdeno.client.R;
import ixdeno.client.account.ReferActivity;
import ixdeno.client.utils.DeviceDetails;
import ixdeno.client.utils.EncryptionUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.ReferUtil;
import ixdeno.client.utils.SendReceiveUtil;
import ixdeno.client.utils.Util;
import ixdeno.client.utils.UtilRestApi;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private String TAG = "IxdenoFirebaseMsgService";
    String messageBody="";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        String title = null, body = null, click_action = null;

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            click_action = remoteMessage.getNotification().getClickAction();
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            String dataTitle = null, dataBody = null;

            // The last matching key decides which notification is shown
            int notificationType = 0;

            Map<String, String> params = remoteMessage.getData();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                System.out.println("*====== Message data payload key = " + key + ", value = " + value);

                if(key.equalsIgnoreCase("title")){

                    dataTitle = value;
                }
                else if(key.equalsIgnoreCase("body")){

                    dataBody = value;
                }
                else if(key.equalsIgnoreCase("click_action")){

                    click_action = value;
                }
                else if(key.equalsIgnoreCase("refernearn") && value.equalsIgnoreCase("info")){

                    notificationType = 1;
                }
                else if(key.equalsIgnoreCase("refernearn") && value.equalsIgnoreCase("redeem")){

                    notificationType = 2;
                }
                else if(key.equalsIgnoreCase("update") && value.equalsIgnoreCase("app")){

                    notificationType = 3;
                }
                else if(key.equalsIgnoreCase("sendto") && value.equalsIgnoreCase("download")){

                    notificationType = 4;
                }
                else if(key.equalsIgnoreCase("mydevices")){

                    dataBody = value;
                    notificationType = 5;
                }
            }

            if(notificationType == 1){

                showRefernEarnInfoNotification(dataTitle, dataBody);
            }
            else if(notificationType == 2){

                showRefernEarnRedeemNotification(dataTitle, dataBody);
            }
            else if(notificationType == 3){

                showAppUpdateNotification(dataTitle, dataBody);
            }
            else if(notificationType == 4){

                showAppDownloadNotification(dataTitle, dataBody, click_action);
            }
            else if(notificationType == 5){

                String[] data = dataBody.split("\\|");
                if(data.length != 3){
                    return;
                }

                String deviceNameFull = data[0];
                String hostName = data[1];
                String macAddress = data[2];

                System.out.println("****************************************************************************************************************");
                System.out.println("Msg received from -> deviceName|hostName|macAddress: " + deviceNameFull + "|" + hostName + "|" + macAddress);
                System.out.println("****************************************************************************************************************");

                sendDeviceStatusBackToDevice(deviceNameFull, hostName, macAddress);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

            Log.d(TAG, "Message Notification Title: " + title);
            Log.d(TAG, "Message Notification Body: " + body);
        }
    }

    private void showRefernEarnInfoNotification(String title, String body){
        Intent intent = new Intent(this, ReferActivity.class);
        intent.putExtra("comingFrom", "FCM");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt() /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ixdeno_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private void showRefernEarnRedeemNotification(final String title, String body){
        // redeem message
        String myUserId = Global.MY_USERID;
        if(myUserId == null) {
            myUserId = getStaySignedInStatusFromSharedPreferences();
        }

        if(myUserId == null){
            showRefernEarnInfoNotification(title, body);
        }
        else{
            myUserId = EncryptionUtil.encode(myUserId.trim().toLowerCase());

            if(Util.isNetworkAvailable(this)) {

                getMyEarningsFromServer(title, myUserId);
            }
        }
    }

    private void showAppUpdateNotification(String title, String body){
        String verName = "2.5.8";
        int verCode = 2580;

        System.out.println("*====== verName = "+verName+", verCode = "+verCode);
        String url;
        try {
            getPackageManager().getPackageInfo("com.android.vending", 0);
            url = "market://details?id="+Global.APP_PACKAGE;
        } catch ( final Exception e ) {
            url = "https://play.google.com/store/apps/details?id="+Global.APP_PACKAGE;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ixdeno_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private void showAppDownloadNotification(String title, String body, String click_action){

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(click_action));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ixdeno_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private String getStaySignedInStatusFromSharedPreferences() {
        SharedPreferences prefs = getSharedPreferences(Global.MY_SHARED_PREFERENCES, MODE_PRIVATE);

        String userId = null;
        final Map<String, ?> prefsMap = prefs.getAll();
        for (final Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(Global.SP_STAY_SIGNED_IN_KEY)) {
                userId = (String) entry.getValue();
                break;
            }
        }

        return userId;
    }

    @SuppressLint("StaticFieldLeak")
    private void getMyEarningsFromServer(final String title, final String userId){
        // FCM may start the process for this message alone, before any screen has made the executor
        if (Global.executor == null) {
            Global.executor = Executors.newFixedThreadPool(Global.nThreads);
        }

        new AsyncTask<Void, Void, Map>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Map doInBackground(Void... params) {

                return ReferUtil.calculateMyEarningsURL(userId);
            }

            @Override
            protected void onPostExecute(Map result) {

                Integer redeemedPoints = 0;
                try {
                    redeemedPoints = (Integer) result.get("redeemedPoints");
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

                Integer availablePoints = 0;
                try {
                    availablePoints = (Integer) result.get("availablePointsToRedeem");
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

                messageBody = updateMessageBody(availablePoints != null ? availablePoints : 0);

                if (messageBody != null && messageBody.trim().length() > 0) {
                    showRefernEarnInfoNotification(title, messageBody);
                }
            }
        }.executeOnExecutor(Global.executor);
    }

    private String updateMessageBody(int availablePoints)
    {
        String message = "";

        double dashCredits = Math.round(availablePoints * Global.REFERRAL_POINTS * 100);

        if (availablePoints == 0) {
            message = "Start inviting your friends to earn coupons";
        } else if (availablePoints == Global.REFERRAL_LEVEL1) {
            message = "Redeem your Level 1 coupon";
        } else if (availablePoints < Global.REFERRAL_LEVEL1) {
            int level1RequiredPoints = Global.REFERRAL_LEVEL1 - availablePoints;
            message = "You are " + level1RequiredPoints + " installs away from your Level 1 coupon";
        } else if (availablePoints == Global.REFERRAL_LEVEL2) {
            message = "Redeem your Level 2 coupon";
        } else if (availablePoints < Global.REFERRAL_LEVEL2) {
            int level2RequiredPoints = Global.REFERRAL_LEVEL2 - availablePoints;
            message = "You are " + level2RequiredPoints + " installs away from your Level 2 coupon";
        } else if (availablePoints == Global.REFERRAL_LEVEL3) {
            message = "Redeem your Level 3 coupon";
        } else if (availablePoints < Global.REFERRAL_LEVEL3) {
            int level3RequiredPoints = Global.REFERRAL_LEVEL3 - availablePoints;
            message = "You are " + level3RequiredPoints + " installs away from your Level 3 coupon";
        } else if (availablePoints == Global.REFERRAL_LEVEL4) {
            message = "Redeem your Level 4 coupon";
        } else if (availablePoints < Global.REFERRAL_LEVEL4) {
            int level4RequiredPoints = Global.REFERRAL_LEVEL4 - availablePoints;
            message = "You are " + level4RequiredPoints + " installs away from your Level 4 coupon";
        } else if (availablePoints > Global.REFERRAL_LEVEL4) {
            message = "Redeem your Level 4 coupon";
        }

        return message;
    }

    private void sendDeviceStatusBackToDevice(String deviceName, String hostName, String macAddress){

        DeviceDetails.getDeviceDetails(this);
        SendReceiveUtil.SINGLETON.getDeviceIPAddress(this);

        System.out.println("****************************************************************************************************************");
        System.out.println("Global.MAC_ADDRESS|Global.MY_IP|Global.OS|Global.MODEL: " + Global.MAC_ADDRESS
                + "|" + Global.MY_IP + "|" + Global.OS + "|" + Global.MODEL);
        System.out.println("****************************************************************************************************************");

        UtilRestApi.sendHighPriorityRequestToPeerWithIP(fcmResponse.getStringFor_sendDeviceStatusBackToDevice("in sleep mode"),
                deviceName, hostName, macAddress);
    }

}
