package ixdeno.client.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import ixdeno.client.devices.MyDevices;
import ixdeno.client.service.RemoteService;
import ixdeno.client.service.util.ExplorerKey;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NetworkChangeUtil {
	
	public static NetworkChangeUtil SINGLETON = new NetworkChangeUtil();
	

	private boolean networkChangeCheckInitialized = false;
	
	private final ScheduledExecutorService checkNetworkExecutor = Executors.newScheduledThreadPool(1);

	private int INITIAL_DELAY = 5;
	
	private int TIME_GAP = 60;
	
	private String IP;
	
	//to restrict the class from creating new objects, as it will then be a singleton
	private NetworkChangeUtil() {
		
	}
	
	//see if the internet connection IP address has changed
	//if it has, then update the IP details and re-upload this device's explorer key to the remote server
	public void checkInternetChange(final Context context) {
		
		networkChangeCheckInitialized = true;
		
		
		Runnable checkNetworkChangeExecutor = new Runnable () {
			@Override
			public void run() {
				
				try {
					
					//this will store the latest IP address of the android device
					getDeviceIPAddress(context);
					
					// If IP is the default address -> means there is no internet connection
					if(IP.equalsIgnoreCase(Global.defaultIPAddress)) {
						
						System.out.println("Please check your internet connection...." + Global.defaultIPAddress);
						
					}else if(!RemoteService.IP.equalsIgnoreCase(IP)) { // If IP is changed
						
						System.out.println("Network changed to: " + IP);
						
						// static property of the RemoteService holding the device's current IP address
						RemoteService.IP = IP;

						Global.MY_IP = IP;
						
						RemoteService.MY_HOSTNAME = RemoteService.DEVICE + "-" + RemoteService.IP;
						
						if (Global.MY_USERID == null) {
							return;
						}
						
						
						/**
						 * Upload this device's explorer key to the server
						 */
						ExplorerKey.SINGLETON.uploadMyExplorerKeyToServer();

						
						/**
						 * On network change, set Connection_Type for all the other devices as 'Internet'
						 */
						for(String deviceMac : MyDevices.SINGLETON.myDevicesMap.keySet()) {
							
							//ignore this device
							if (deviceMac.equalsIgnoreCase(Global.MAC_ADDRESS)) {
								continue;
							}
							
							ArrayList entryForDevice = MyDevices.SINGLETON.myDevicesMap.get(deviceMac);
							
							if (entryForDevice == null) {
								continue;
							}
							
							if (entryForDevice.size() != Global.userMapWithIPPortConnType_SIZE) {
								continue;
							}
							
							entryForDevice.set(Global.CONNECTION_TYPE_INDEX, "Internet");
							
						}//end for
						
					}// end else if: check if IP address changed
					
				}
				catch (Exception excp) {
					
					excp.printStackTrace();
					
				}
				

			}}; // end executor
		
		
		
		//executor: to check whether the phone's IPAddress changed, run this 'check IP' thread every TIME_GAP seconds
		checkNetworkExecutor.scheduleAtFixedRate(checkNetworkChangeExecutor, INITIAL_DELAY, TIME_GAP, TimeUnit.SECONDS);
		
		
		
	}
	
	
	//get the wlan/hotspot addresses
	private void getDeviceIPAddress(Context context) {
		
		IP = getDeviceIPAdressUsingWifiManager(context); //Always IPv4
		
		if (IP.equals("0.0.0.0")) 
		{
			IP = RemoteService.getDeviceIPAdressUsingNetworkInterface();
		}
		
		
	}
	
	private String getDeviceIPAdressUsingWifiManager(Context context) {
		
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo(); 
		
		int ipAddress = wifiInfo.getIpAddress();
		
		return String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
		
	}
	
	private void showToastMessage(Context context, String msg) {
		
		Toast toast = null;
		toast =Toast.makeText(context, msg, Toast.LENGTH_LONG);
		TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
		if( v != null) v.setGravity(Gravity.CENTER);
		toast.show();
		
	}
	
}
