/*
 * Talks to the referral service with HTTP POST, passing every parameter in the query string and
 * reading the whole response as text before Gson parses it. checkForReferralAccess runs the access
 * check off the main thread on Global.executor. Its onPostExecute then shows or hides the refer
 * menu item and records the result in Global.REFERRAL_ACCESS. The earnings, redeem and postback
 * calls run on the caller's thread and block until the server answers. Each call logs failures and
 * falls back to a default instead of throwing: false, a zero earnings map, or nothing.
 */
package ixdeno.client.utils;

import android.os.AsyncTask;
import android.os.Build;
import android.view.MenuItem;

import ixdeno.client.log.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ReferUtil {
	
	
	public static void checkForReferralAccess(MenuItem referMenuItem) {
		
		// AsyncTask runs doInBackground on the given executor and onPostExecute on the main
		// thread, which is where the menu item's visibility can be changed.
		new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected void onPreExecute() {
				
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				
				return checkForReferralAccess_REST();
				
			}
			
			@Override
			protected void onPostExecute(final Boolean hasReferralAccess) {
				
				System.out.println(new Date() + "\t ReferUtil.checkForReferralAccess: " + hasReferralAccess);
				
				// Unboxing is safe from null here because checkForReferralAccess_REST returns a
				// primitive boolean.
				if (hasReferralAccess) {
					
					//only then, show the refer item in the actionbar
						
					referMenuItem.setVisible(true);
					
					Global.REFERRAL_ACCESS = true;
						
					
				}
				else {
					
					//hide the action menu -> refer
					referMenuItem.setVisible(false);
					
					Global.REFERRAL_ACCESS = false;
					
				}
			
			}//end onPostExecute()
			
		}.executeOnExecutor(Global.executor);
		
	}
	
	
	/**
	 * Returns the server's output flag, or false on any error, on an empty response, or when the
	 * output key is missing.
	 */
	private static boolean checkForReferralAccess_REST() {
		
		HttpURLConnection conn = null;
		try {
			
			// Only the referrer parameter is sent, URL-encoded as UTF-8; setDoOutput is set but no
			// request body is written.
			String url_str = "http://referral-api.example:8080/ixdeno/check_for_referral_access?referrer=" + URLEncoder.encode(Global.DEVICEID_OR_SERIAL, "UTF-8");
			
			URL url = new URL(url_str);
    
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(true);
			
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            // getInputStream sends the request and throws on error status codes, which the outer
            // catch turns into false.
            InputStream inputStream = conn.getInputStream();
           
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            
            String resp = "";
            String line = null;
            try {
            // Lines are joined with newlines and the result is trimmed, so a one-line JSON body is
            // parsed unchanged.
            while ((line = reader.readLine()) != null) {
                resp += line;
                resp += "\n";
            }
            } finally {
            reader.close();
            conn.disconnect();
            }
            resp = resp.trim();
			
            // GSON
            try {
            	
            	Gson gson = new Gson();
            	
            	// For {"output":true} the map holds output=true and the method returns true; an
            	// empty object returns false, and a map without output falls through to the final
            	// false.
            	HashMap<String, Boolean> output_map = gson.fromJson(resp, new TypeToken<HashMap<String, Boolean>>(){}.getType());
            	if (output_map.size() > 0) {
            		
            		//if output -> true, then show earnings tab in action menu, otherwise not
            		if (output_map.containsKey("output")) {
            			
            			return output_map.get("output").booleanValue();
            		
            		}
            		
            	}
            	
            	else {
            		
            		return false;
            		
            	}
            	
            }
            catch (Exception excp) {
            	
            	// Parse errors are only logged, and control continues to the final return false.
            	Log.addLogEntryWithSysout(excp.getMessage());
            	
            }
            
            
        }
		catch(Throwable t) {
			
			Log.addLogEntryWithSysout(t.getMessage());
			
		} finally {
			// Disconnecting in finally also covers the early returns from inside the try.
			if (conn != null) conn.disconnect();
		}
		
		return false;
		
	}
	
	
	
	public static Map calculateMyEarningsURL(String deviceId) {
		
		HttpURLConnection conn = null;
		try {
			
			String url_str = "http://referral-api.example:8080/ixdeno/get_referral_points?referrer=" + URLEncoder.encode(deviceId, "UTF-8");
			
			URL url = new URL(url_str);
    
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(true);
			
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            InputStream inputStream = conn.getInputStream();
           
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            
            String resp = "";
            String line = null;
            while ((line = reader.readLine()) != null) {
                resp += line;
                resp += "\n";
            }
            reader.close();
            resp = resp.trim();
            
            try {
            	
            	Gson gson = new Gson();
            	

            	// Expects a body like {"output":{"redeemedPoints":5,"availablePointsToRedeem":2}}
            	// and returns the inner map, or null when the body has other keys but no output.
            	HashMap output_map = gson.fromJson(resp, new TypeToken<HashMap<String, HashMap<String, Integer>>>(){}.getType());

            	if (output_map.size() > 0) {
            		
            		return (HashMap) output_map.get("output");
            		
            	}

            }
            catch (Exception excp) {
            	
            	Log.addLogEntryWithSysout(excp.getMessage());
            	
            }
            
            
        }
		catch(Throwable t) {
			
			Log.addLogEntryWithSysout(t.getMessage());
			
		} finally {
			if (conn != null) conn.disconnect();
		}
		
		// Reached after any error or an empty response, giving callers both point counters as 0.
		HashMap defaultEarnings = new HashMap();
		
		defaultEarnings.put("redeemedPoints", 0);
		defaultEarnings.put("availablePointsToRedeem", 0);
		
		return defaultEarnings;
        
	}
	
	
	/**
	 * Returns true only when the server's output text starts with success; any other result or
	 * failure gives false.
	 */
	public static boolean redeemMyEarnings(String deviceId, String redeemTo, int redeemPoints, String comments) {
		
		HttpURLConnection conn = null;
		try {
			
			String url_str = "http://referral-api.example:8080/ixdeno/redeem_referral_points?referrer=" + URLEncoder.encode(deviceId, "UTF-8");
			
			// The email and comments are URL-encoded, while the int points value is appended as
			// its decimal digits.
			url_str = url_str + "&referral_email=" + URLEncoder.encode(redeemTo, "UTF-8");
			
			url_str = url_str + "&redeem_points=" + redeemPoints;
			
			url_str = url_str + "&redeem_comments=" + URLEncoder.encode(comments, "UTF-8");
			
			URL url = new URL(url_str);
    
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(true);
			
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            InputStream inputStream = conn.getInputStream();
           
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            
            String resp = "";
            String line = null;
            while ((line = reader.readLine()) != null) {
                resp += line;
                resp += "\n";
            }
            reader.close();
            resp = resp.trim();
            
            Gson gson = new Gson();
        	// Parsed as a raw map, so output must be a JSON string; a number or an object there
        	// fails the cast below, and the catch leads to false.
        	HashMap output_map = gson.fromJson(resp, HashMap.class);
        	
        	if (output_map.size() > 0) {
        		
        		//if gson string value for key [output] startsWith ['success'] -> return true, otherwise return false
        		String gson_output = (String) output_map.get("output");
        		
        		if (gson_output != null) {
        			
        			// This is a case-insensitive prefix test, so "Success" and "success: 10
        			// points" both count and anything else gives false.
        			if (gson_output.toLowerCase().startsWith("success"))
        				return true;
        			else
        				return false;
        		
        		}
        	
        	}
            
            
		}
        catch(Throwable t) {
			
			Log.logExceptionWithSysout(t);
        
		} finally {
			if (conn != null) conn.disconnect();
		}
		
		return false;
		
	}
	
	
	/**
	 * Reports the referrer along with this device's serial and OS release; the response is only
	 * printed and errors are logged, so callers get no result.
	 */
	public static void postBackReferrerURL(String referrerURL) {
		
		HttpURLConnection conn = null;
		try {
			
			String url_str = "http://referral-api.example:8080/ixdeno/insert_referral_details?referrer=" + URLEncoder.encode(referrerURL, "UTF-8") + "&device_serial=" + URLEncoder.encode(Global.DEVICEID_OR_SERIAL, "UTF-8");
			
			url_str += "&os_version_release=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
			
			Log.addLogEntryWithSysout("ReferUtil -> postbackReferrerURL() -> url_str: " + url_str);
			
			URL url = new URL(url_str);
    
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(true);
			
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            InputStream inputStream = conn.getInputStream();
           
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            
            String resp = "";
            String line = null;
            while ((line = reader.readLine()) != null) {
                resp += line;
                resp += "\n";
            }
            reader.close();
            resp = resp.trim();
            
             
            System.out.println("Referrer post data response: " + resp);
			
        }
		catch(Throwable t) {
			
			Log.logExceptionWithSysout(t);
		
		} finally {
			if (conn != null) conn.disconnect();
		}
		
	}
	
	
	
}
