/*
 * Fetches this device's transfer history from a remote service and clears selected entries, each
 * on a background AsyncTask run on Global.executor. A fetch posts the MAC address and parses the
 * JSON reply with Gson into a list of maps. It turns each map into a HistoryItems with a formatted
 * creation time and stores them in Global.myHistory. It then tells the listener, on the UI thread,
 * whether the request failed. A clear posts the selected UUIDs and hands the server's "output"
 * string to the listener. The static history list and failure flag are shared by all calls.
 */
package ixdeno.client.history;

import android.os.AsyncTask;

import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class HistoryUtil {

    /**
     * Raw maps from the latest fetch, replaced wholesale by each fetch.
     */
    private static ArrayList<HashMap> history;
    /**
     * Reset to false at the start of each fetch and set true on any throwable, then read
     * afterwards in onPostExecute.
     */
    private static boolean historyFetchFailed;

    public static void getHistoryFromServerAndDisplay(final HistoryStateListener historyStateListener){
        AsyncTask<Void, Void, Void> fetchHistoryFromServer = new AsyncTask<Void, Void, Void>(){

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread before doInBackground.
                if (history == null){
                    history = new ArrayList<>();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                String createdTime, sender, receiver, filePath, fileSize, sendType, uuid, expireIn, senderComments;

                // The shared list is replaced before the request is made, so after a failed fetch
                // it is left empty rather than holding the previous results.
                Global.myHistory = new ArrayList<>();
                history = getTransferHistory(Global.MAC_ADDRESS);

                for (int i = 0; i < history.size(); i++) {
                    HashMap eachData = history.get(i);
                    uuid = (String) eachData.get("uuid");
                    sender = (String) eachData.get("sender");
                    receiver = (String) eachData.get("receiver");
                    filePath = (String) eachData.get("filePath");
                    fileSize = (String) eachData.get("fileSize");
                    sendType = (String) eachData.get("sendType");
                    createdTime = (String) eachData.get("createdTime");
                    // The server key is "expireIn", unlike the item's getExpiresIn name.
                    expireIn = (String) eachData.get("expireIn");
                    senderComments = (String) eachData.get("senderComments");
                    // Every entry is added with checked set to false, so each fetch drops earlier
                    // selections.
                    String convertedDate = convertToDate(createdTime);
                    HistoryItems historyItem = new HistoryItems(uuid, sender, receiver, filePath, fileSize, sendType, convertedDate, expireIn, senderComments, false);
                    Global.myHistory.add(historyItem);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread. It reports true whenever no exception was raised, even if
                // the list came back empty.
                historyStateListener.historyReceived(!historyFetchFailed);
            }
        };
        fetchHistoryFromServer.executeOnExecutor(Global.executor);
    }

    /**
     * Returns an empty list on failure or on an empty reply; otherwise it returns the "output"
     * array of the reply.
     */
    private static ArrayList<HashMap> getTransferHistory(String senderMacAddress){
        ArrayList transferHistory = new ArrayList<>();
        historyFetchFailed = false;
        HttpURLConnection con = null;
        BufferedReader br = null;
        try {
            // The MAC address goes URL-encoded in the query string even though the method is POST,
            // and no request body is written. The encoded parameter is always 0.
            String urlStr = "http://transfer-service.example/collab/action/history/get_transfer_history_v11.jsp?senderMacAddress=" + URLEncoder.encode(senderMacAddress, "UTF-8");
            urlStr += "&encoded=" + 0;

            URL url = new URL(urlStr);
            con = (HttpURLConnection) (url.openConnection());
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setUseCaches(true);
            con.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            String serverOutput = "";
            String line;
            // HttpURLConnection throws an IOException here for error status codes such as 404 or
            // 500, which sends those replies to the catch block as failures.
            InputStream is = con.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            // Lines are joined with "\n" and the trailing newline is removed by trim, so the JSON
            // text is kept intact.
            while ((line = br.readLine()) != null) {
                serverOutput += line;
                serverOutput += "\n";
            }
            br.close();
            serverOutput = serverOutput.trim();

            HashMap mapping;
            Gson gson = new Gson();
            // Expects a JSON object whose values are arrays of objects, e.g.
            // {"output":[{"uuid":"…"}]}. The anonymous TypeToken subclass carries this generic
            // type to Gson.
            mapping = gson.fromJson(serverOutput, new TypeToken<HashMap<String, ArrayList<HashMap>>>() {
            }.getType());

            // Gson yields null for an empty response
            if (mapping != null && mapping.size() > 0){
                transferHistory = (ArrayList<HashMap>) mapping.get("output");
            }
        } catch (Throwable ex){
            historyFetchFailed = true;
            String msg = ex.getMessage() == null ? "" : ex.getMessage();
            // Messages matching the known no-connection texts are only printed; everything else
            // goes to the app log. "ENETUNREACH" is matched case-sensitively, while the other
            // texts are matched after lowercasing.
            if (msg.toLowerCase().contains("failed to connect") ||
                    msg.toLowerCase().contains("connect failed") ||
                    msg.toLowerCase().contains("unable to resolve host") ||
                    msg.contains("ENETUNREACH")){

                System.out.println("getTransferHistory: " + ex.getMessage());// no internet connectivity
            } else {
                Log.logExceptionWithSysout(ex);
            }
        } finally {
            if (br != null) {
                // The reader may already have been closed in the try block; a second close is
                // allowed, and errors here are ignored.
                try { br.close(); } catch (IOException ignored) { }
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return transferHistory;
    }

    /**
     * selectedUUIDEntries is sent as one string, in whatever format the caller built.
     */
    public static void clearHistoryFromServer(final String selectedUUIDEntries,final HistoryStateListener historyStateListener){
        AsyncTask<Void, Void, String> clearHistoryFromServer = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(Void... params) {
                return clearTransferHistory(selectedUUIDEntries);
            }

            @Override
            protected void onPostExecute(String clearedStatus) {
                // Runs on the UI thread with "failed" after any error, or with the server's reply
                // text.
                historyStateListener.historyCleared(clearedStatus);
            }
        };
        clearHistoryFromServer.executeOnExecutor(Global.executor);
    }

    /**
     * Returns "failed" unless the server replies with a non-empty JSON object. If that object
     * lacks "output", the result is null.
     */
    private static String clearTransferHistory(String selectedUUIDEntries){
        String output = "failed";
        HttpURLConnection con = null;
        BufferedReader br = null;
        try {
            String urlStr = "http://transfer-service.example/collab/action/history/update_transfer_history_v11.jsp?senderMacAddress=" + URLEncoder.encode(Global.MAC_ADDRESS, "UTF-8");
            urlStr += "&selectedUUIDEntries=" + URLEncoder.encode(selectedUUIDEntries, "UTF-8");
            // status is sent as the fixed value 2.
            urlStr += "&status=" + 2;

            URL url = new URL(urlStr);
            con = (HttpURLConnection) (url.openConnection());
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setUseCaches(true);
            con.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            String serverOutput = "";
            String line;
            InputStream is = con.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                serverOutput += line;
                serverOutput += "\n";
            }
            br.close();
            serverOutput = serverOutput.trim();

            HashMap mapping;
            Gson gson = new Gson();
            mapping = gson.fromJson(serverOutput, new TypeToken<HashMap<String, String>>() {
            }.getType());

            // Gson yields null for an empty response
            if (mapping != null && mapping.size() > 0){
                output = (String) mapping.get("output");
            }
        } catch (Throwable ex){
            String msg = ex.getMessage() == null ? "" : ex.getMessage();
            if (msg.toLowerCase().contains("failed to connect") ||
                    msg.toLowerCase().contains("connect failed") ||
                    msg.toLowerCase().contains("unable to resolve host") ||
                    msg.contains("ENETUNREACH")){

                System.out.println("getTransferHistory: " + ex.getMessage());// no internet connectivity
            } else {
                Log.logExceptionWithSysout(ex);
            }
        } finally {
            if (br != null) {
                try { br.close(); } catch (IOException ignored) { }
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return output;
    }

    /**
     * Expects createdTime as decimal epoch milliseconds. Null or non-numeric text makes parseLong
     * throw to the caller, which here is doInBackground.
     */
    private static String convertToDate(String createdTime){
        long dateInLong = Long.parseLong(createdTime);
        java.util.Date date = new Date(dateInLong);
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        // Output uses the device's default time zone, day first, with a 24-hour clock.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return formatter.format(date);
    }


}
