/*
 * Registers this device with a remote server in the background. uploadMyExplorerKeyToServer queues
 * a task on a two-thread pool; the task reads the user ID, IP, model and MAC from static fields
 * when it runs and posts them, URL-encoded, as query parameters, with the OS fixed to android.
 */
package ixdeno.client.service.util;

import ixdeno.client.service.RemoteService;
import ixdeno.client.utils.Global;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExplorerKey {
	
	public static ExplorerKey SINGLETON = new ExplorerKey();
	private final ExecutorService sendRequestExecutor = Executors.newFixedThreadPool(2);
	
	private ExplorerKey(){} 
	
	public void uploadMyExplorerKeyToServer(){
		//fire runnable
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				// Fields are read at run time, not at submit time, so changes made before the task
				// starts are picked up.
				uploadExplorerKeyToServer(Global.MY_USERID, RemoteService.IP, Global.MODEL, Global.MAC_ADDRESS, "android");
			}
		};
		sendRequestExecutor.submit(r);
	}
	
	private void uploadExplorerKeyToServer(String userId, String deviceIp, String deviceName, String macAddress, String os) {
		try{
			
			// URLEncoder.encode throws NullPointerException for a null value; the outer catch
			// prints it and no request is made.
			String urlStr = "http://explorer-keys.example/collab/action/upload_explorer_id_of_user_v5.jsp?userID=" + URLEncoder.encode(userId, "UTF-8");
			urlStr = urlStr + "&deviceName=" + URLEncoder.encode(deviceName, "UTF-8");
			urlStr = urlStr + "&hostName=" + URLEncoder.encode(deviceIp, "UTF-8");
			urlStr = urlStr + "&macAddress=" + URLEncoder.encode(macAddress, "UTF-8");
			urlStr = urlStr + "&OS=" + URLEncoder.encode(os, "UTF-8");
    		
			URL url = new URL(urlStr);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        // POST is set but no body is written; all data travels in the query string.
	        connection.setRequestMethod("POST");
	        connection.setDoOutput(true);
	        connection.setUseCaches(true);
	        connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
	        InputStream is = null;
	        BufferedReader rd = null;
	        try {
	        is = connection.getInputStream();

	        rd = new BufferedReader(new InputStreamReader(is));
	        
	        String line;
	        String response = "";
	        while ((line = rd.readLine()) != null) {
	            response += line;
	            response += '\n';
	        }
	        response = response.trim();
	        } finally {
	            try {
	                // Closing the reader also closes the wrapped stream, so the stream is closed
	                // directly only when the reader was never built; disconnect sits in an inner
	                // finally so it runs even if close throws.
	                if (rd != null) {
	                    rd.close();
	                } else if (is != null) {
	                    is.close();
	                }
	            } finally {
	                connection.disconnect();
	            }
	        }
		}catch(Throwable tr){
			tr.printStackTrace();
		}
    }
	
	public static void main(String args[]){
		RemoteService.IP = "10.0.0.9";
		RemoteService.DEVICE = "user1";
	}

}
