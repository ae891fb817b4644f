/*
 * Loads and saves the known devices in the properties file as JSON, and starts the background work
 * that fills MyDevices from it. The file holds a map from MAC address to a list of device id, IP
 * and OS, read and written with Gson. Each save or delete reads the whole file, changes the map
 * and writes it all back. A load clears the UI list and the in-memory map and merges every stored
 * device through MyDevices. It then sends this device's two ports to each known peer on the same
 * three-thread pool.
 */
package ixdeno.client.devices;

import android.os.AsyncTask;

import ixdeno.client.LaunchActivity;
import ixdeno.client.log.Log;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.PropertiesFile;
import ixdeno.client.utils.UtilRestApi;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.json.JsonObject;

public class MyDevicesImpl{
	
	public static MyDevicesImpl SINGLETON = new MyDevicesImpl();
	
	/**
	 * Package-private so MyDevices can notify it directly; only one listener is held.
	 */
	DevicesListener devicesListener = null;

	/**
	 * Shared by the file load and the port-announcement AsyncTask, so a load and a send can
	 * overlap.
	 */
	private ExecutorService getMyDevicesExecutor = Executors.newFixedThreadPool(3);
	
	private MyDevicesImpl() {
		
	}
	
	/*** Listener Impl Start */
	public void registerMyDevicesListener(DevicesListener devDevicesListener) {
		this.devicesListener = devDevicesListener;
	}
	
	public void removeMyDevicesListener() {
		this.devicesListener = null;
	}
	/*** Listener Impl End */
	
	void getMyDevicesFromFile() {
		Runnable task = new Runnable(){
			public void run(){
				// The clear runs first, so a reload shows only the stored devices plus any live
				// reports that arrive afterwards.
				try {
					//clear my devices list
					clearDeviceList();
					
					String myDevicesJson = PropertiesFile.SINGLETON.fetchMyDevicesList();
					
					Map<String, ArrayList<String>> myDevicesMapFromPropsFile;
					// A null result means nothing is stored; the empty map that follows makes
					// MyDevices only log.
					if(myDevicesJson != null){
						Gson gson = new Gson();
						TypeToken<Map<String, ArrayList<String>>> typeTokenMyDevicesMap = new TypeToken<Map<String, ArrayList<String>>>(){};	
						myDevicesMapFromPropsFile = gson.fromJson(myDevicesJson, typeTokenMyDevicesMap.getType());
					}else{
						myDevicesMapFromPropsFile = new HashMap<String, ArrayList<String>>();
					}
					
					MyDevices.SINGLETON.getMyDevicesFromPropsFileStatus(myDevicesMapFromPropsFile);
					
				} catch (Exception e) {
					Log.logException(e);
				}
				
			}
		
		};
		getMyDevicesExecutor.submit(task);
		
	}

	/**
	 * Empties both the UI list and the map so that the load rebuilds them from the file.
	 */
	private void clearDeviceList() {
		LaunchActivity.deviceItemList.clear();
		MyDevices.SINGLETON.myDevicesMap.clear();
		
	}
	
	/**
	 * This method sends HttpdMetaserverPort and metaserverport to all the devices in the Map.
	 * @param myDevicesMap --> Map<String, ArrayList<String>>
	 */
	public void sendDeviceDetailsToMyDevices(final Map<String, ArrayList<String>> myDevicesMap){
		// Runs on getMyDevicesExecutor rather than on AsyncTask's default executor; the pre- and
		// post-execute hooks do nothing.
		new AsyncTask<Void, Void, Void>(){

			protected void onPreExecute() {
				
				
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				
				for(String macAddressOfPeer : myDevicesMap.keySet()) {
					if(macAddressOfPeer.equalsIgnoreCase(Global.MAC_ADDRESS)) {
						continue;
					}
					
					// The request carries only this device's own ports, so it is the same for
					// every peer.
					JsonObject deviceConnectionDetailsRequest = DataSendUtil.getStringFor_deviceConnectionDetailsRequest(FreePorts.SINGLETON.beamMetaServerPort,
							FreePorts.SINGLETON.httpdCommunicationPort);
					
					ArrayList<String> ipAddressOfPeer_ConnType = myDevicesMap.get(macAddressOfPeer);
					// The first three positions follow the order saveDeviceInfoToFile writes: id, IP, OS.
					String deviceIdOfPeer = ipAddressOfPeer_ConnType.get(Global.DEVICE_NAME_INDEX);
					String ipOfPeer = ipAddressOfPeer_ConnType.get(Global.IP_INDEX);
					String osOfPeer = ipAddressOfPeer_ConnType.get(Global.OS_INDEX);
					
					// The peer's MAC is passed as the lookup message, as on the Internet route in
					// FileTransferImpl.
					UtilRestApi.sendHighPriorityRequestToPeerWithIP(deviceConnectionDetailsRequest, deviceIdOfPeer, ipOfPeer, macAddressOfPeer);
					
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {	
			}			
		}.executeOnExecutor(getMyDevicesExecutor, new Void[0]);
	}
	
	/**
	 * Stores three values in the order id, IP, models; a MAC already present is overwritten, and
	 * the IOException goes to the caller.
	 */
	public void saveDeviceInfoToFile(String deviceId, String ipAddress, String macAddress, String models) throws IOException {
		ArrayList<String> deviceDetailsWithModels = new ArrayList<String>();
		deviceDetailsWithModels.add(deviceId);
		deviceDetailsWithModels.add(ipAddress);
		deviceDetailsWithModels.add(models);
		
		Map<String, ArrayList<String>> myDevices;
		String myDevicesJson = PropertiesFile.SINGLETON.fetchMyDevicesList();
		if(myDevicesJson != null){
			Gson gson = new Gson();
			TypeToken<Map<String, ArrayList<String>>> typeTokenMyDevicesList = new TypeToken<Map<String, ArrayList<String>>>(){};
			myDevices = gson.fromJson(myDevicesJson, typeTokenMyDevicesList.getType());
		}else{
			myDevices = new HashMap<String, ArrayList<String>>();
		}
		
		myDevices.remove(macAddress);

		myDevices.put(macAddress, deviceDetailsWithModels);
		PropertiesFile.SINGLETON.saveMyDevicesList(new Gson().toJson(myDevices));
		
	}
	
	/**
	 * MACs not in the file are ignored; any failure is only printed, and the caller is not told.
	 */
	public void deleteDeviceInfoFromFile(ArrayList<String> deviceListForDeletion) {
		try {
			String myDevicesJson = PropertiesFile.SINGLETON.fetchMyDevicesList();
			
			Map<String, ArrayList<String>> myDevices;
			if(myDevicesJson != null){
				Gson gson = new Gson();
				TypeToken<Map<String, ArrayList<String>>> typeTokenMyDevicesList = new TypeToken<Map<String, ArrayList<String>>>(){};
				myDevices = gson.fromJson(myDevicesJson, typeTokenMyDevicesList.getType());
			}else{
				myDevices = new HashMap<String, ArrayList<String>>();
			}
			
			for(String macAddressToDel : deviceListForDeletion) {
				myDevices.remove(macAddressToDel);
			}

			PropertiesFile.SINGLETON.saveMyDevicesList(new Gson().toJson(myDevices));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		
	}
	

}
