package ixdeno.client.fcm;

import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FCMUtil {

    public static boolean sendFCMRegistrationTokenToServer(String fcmRegToken){
        HttpURLConnection con = null;
        try{
            String fileURL = "http://fcm-server.example:8080/ixdeno/insert_device_fcm_reg_token_map?deviceSerial=";
            fileURL += URLEncoder.encode( Global.DEVICEID_OR_SERIAL, "UTF-8");
            fileURL += "&fcmRegToken=" + URLEncoder.encode(fcmRegToken, "UTF-8");

            URL url = new URL(fileURL);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setUseCaches(true);
            con.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            InputStream ins = con.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(ins));

            String line, resp="";
            while ((line = in.readLine()) != null) {
                resp += line + "\n";
            }

            in.close();

            if(resp.trim().equalsIgnoreCase("success")) {
                return true;
            }

            return false;
        }
        catch (Throwable t){

            Log.addLogEntryWithSysout("FCMUtil -> sendFCMRegistrationTokenToServer: " + t.getMessage());
        }
        finally {
            if (con != null) con.disconnect();
        }

        return false;
    }

    public static boolean pushFCMNotificationToDevice_ThroughServer(){
        try{
            String fileURL = "http://fcm-server.example:8080/ixdeno/push_fcm_message_to_device?deviceSerial=";
            fileURL += URLEncoder.encode( Global.DEVICEID_OR_SERIAL, "UTF-8");

            URL url = new URL(fileURL);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setUseCaches(true);
            con.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            InputStream ins = con.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(ins));

            String line, resp="";
            while ((line = in.readLine()) != null) {
                resp += line + "\n";
            }

            in.close();

            if(resp.trim().equalsIgnoreCase("success")) {
                return true;
            }

            return false;
        }
        catch (Throwable t){

            Log.addLogEntryWithSysout("FCMUtil -> sendFCMRegistrationTokenToServer: " + t.getMessage());
        }

        return false;
    }

}
