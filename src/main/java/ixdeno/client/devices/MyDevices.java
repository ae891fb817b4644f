/*
 * Keeps the in-memory table of known peer devices, keyed by MAC address, and mirrors changes into
 * the device list the UI shows. Devices stored on disk are loaded by MyDevicesImpl on a background
 * thread and merged as entries of name, IP and OS. Live reports add the connection type and two
 * ports, which makes a full entry. Merging prefers an existing full Intranet entry over later
 * non-Intranet data. Both merge methods change the map inside a synchronized block on it, and do
 * the UI list updates and ping handling after the lock is released.
 */
package ixdeno.client.devices;

import ixdeno.client.handler.MyDevicesStatusHandler;
import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.LaunchActivityUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Executors;

public class MyDevices{
	
	public static MyDevices SINGLETON = new MyDevices();
	/**
	 * Values are positional lists read with the Global index constants; FileTransferImpl and
	 * MyDevicesImpl read or clear this table directly, so they depend on its shape too.
	 */
	public Hashtable<String, ArrayList<String>> myDevicesMap = new Hashtable<String, ArrayList<String>>();
	public boolean initMyDevices = false;
	
	private MyDevices() {
		
	}
	
	public void initDevicesFromPropsFile(){
		MyDevicesImpl.SINGLETON.getMyDevicesFromFile();		//Get current devices from props file and process them in the background
		// Set as soon as the background load is submitted, not when it finishes.
		initMyDevices = true;
	}
	
	/**
	 * Merges one device read from storage as a three-value entry with no connection type or ports,
	 * then shows it in the UI list as Offline.
	 */
	public void updateDefaultDeviceDetailsMap(String newHostName, String newHostIP, String newMacAddress, String newOS) {
			
			// ArrayList.add(index, value) throws unless index is at most the current size, so the
			// index constants must allow inserting in this order.
			ArrayList<String> deviceDetailsWithConnType = new ArrayList<String>();
			deviceDetailsWithConnType.add(Global.DEVICE_NAME_INDEX, newHostName);
			deviceDetailsWithConnType.add(Global.IP_INDEX, newHostIP);
			deviceDetailsWithConnType.add(Global.OS_INDEX, newOS);		//Added OS
			
			Log.addLogEntryWithSysout("MyDevices -> updateDefaultDeviceDetailsMap -> deviceDetailsWithConnType: "
											+ deviceDetailsWithConnType);
			
			synchronized(myDevicesMap) {
			if(myDevicesMap.containsKey(newMacAddress)) {
				//check if already map contains a complete entry with connection type Intranet. 
				//If yes, keep it; otherwise replace it with the default entry.
				ArrayList<String> prevDeviceDetailsWithConnType = myDevicesMap.get(newMacAddress);
				// Example: a full entry of type Internet is replaced by the default one, a full
				// Intranet entry stays, and an entry of any other size is overwritten.
				if(prevDeviceDetailsWithConnType != null && prevDeviceDetailsWithConnType.size() == Global.userMapWithIPPortConnType_SIZE) {
					String prevConnType = prevDeviceDetailsWithConnType.get(Global.CONNECTION_TYPE_INDEX);
					if(!prevConnType.equalsIgnoreCase("Intranet")) {
						myDevicesMap.remove(newMacAddress);
						myDevicesMap.put(newMacAddress, deviceDetailsWithConnType);
					}
				}
				else {
					myDevicesMap.put(newMacAddress, deviceDetailsWithConnType);
				}
			}
			else {
				myDevicesMap.put(newMacAddress, deviceDetailsWithConnType);
			}
			
			}
			// The UI list gets Offline even when the map kept an existing Intranet entry.
			String newConnType = "Offline";		//default conn type for devices read from the props file
			checkAndUpdateDevicesList(newMacAddress, newHostName, newHostIP, newOS, newConnType);
		
	}
	
	/**
	 * Merges a live report from a peer into a full entry with connection type and both ports, then
	 * passes it to the ping handler.
	 */
	public void updateDeviceDetailsWithIpMap(String msgSenderIpAddress, String msgSenderBeamMetaServerPort, String msgSenderHTTPdPort,
			String msgSenderName, String msgSenderMacAddress, String msgSenderOS, String connType) {
		
		// The insertion-order rule for add(index, value) applies to all six index constants here.
		ArrayList<String> deviceDetailsWithConnTypeBeamMetaServerportHTTPDport = new ArrayList<String>();
		deviceDetailsWithConnTypeBeamMetaServerportHTTPDport.add(Global.DEVICE_NAME_INDEX, msgSenderName);
		deviceDetailsWithConnTypeBeamMetaServerportHTTPDport.add(Global.IP_INDEX, msgSenderIpAddress);
		deviceDetailsWithConnTypeBeamMetaServerportHTTPDport.add(Global.OS_INDEX, msgSenderOS);
		deviceDetailsWithConnTypeBeamMetaServerportHTTPDport.add(Global.CONNECTION_TYPE_INDEX, connType);
		deviceDetailsWithConnTypeBeamMetaServerportHTTPDport.add(Global.BEAM_METASERVER_PORT_INDEX, msgSenderBeamMetaServerPort);
		deviceDetailsWithConnTypeBeamMetaServerportHTTPDport.add(Global.HTTPD_COMMUNICATION_PORT_INDEX, msgSenderHTTPdPort);
		
		synchronized(myDevicesMap) {
		// Hashtable rejects null keys, so a null sender MAC throws here; a null connType throws at
		// the equalsIgnoreCase check below.
		if(myDevicesMap.containsKey(msgSenderMacAddress)) {
			// An Intranet report always replaces what is stored.
			if(connType.equalsIgnoreCase("Intranet")) {
				myDevicesMap.remove(msgSenderMacAddress);
				myDevicesMap.put(msgSenderMacAddress, deviceDetailsWithConnTypeBeamMetaServerportHTTPDport);
			}
			else {
				ArrayList<String> prevDeviceDetailsWithConnType = myDevicesMap.get(msgSenderMacAddress);
				if(prevDeviceDetailsWithConnType != null && prevDeviceDetailsWithConnType.size() == Global.userMapWithIPPortConnType_SIZE) {
					String prevIpAddr = prevDeviceDetailsWithConnType.get(Global.IP_INDEX);
					String prevConnType = prevDeviceDetailsWithConnType.get(Global.CONNECTION_TYPE_INDEX);
					
					// Example: a device stored as a full Intranet entry that now reports over
					// Internet keeps its stored entry, and the ping handler is told Intranet
					// instead of Internet.
					if(prevConnType.equalsIgnoreCase("Intranet")) {
						connType = "Intranet";		//keep the existing Intranet entry
					}
					else {
						myDevicesMap.remove(msgSenderMacAddress);
						myDevicesMap.put(msgSenderMacAddress, deviceDetailsWithConnTypeBeamMetaServerportHTTPDport);
					}
				}
				else {
					myDevicesMap.remove(msgSenderMacAddress);
					myDevicesMap.put(msgSenderMacAddress, deviceDetailsWithConnTypeBeamMetaServerportHTTPDport);
				}
			}
			
		}
		else {
			myDevicesMap.put(msgSenderMacAddress, deviceDetailsWithConnTypeBeamMetaServerportHTTPDport);
		}
		
		}
		// Runs outside the lock, with the connType that may have been rewritten above.
		MyDevicesStatusHandler.SINGLETON.handlePingRequest(msgSenderMacAddress, msgSenderName, msgSenderIpAddress, msgSenderOS, connType);
		
		Log.addLogEntryWithSysout(new Date()+"\t MyDevices -> updateDeviceDetailsWithIpMap: "+myDevicesMap);
		
	}
	
	/**
	 * Adds an unknown device to the UI list, or updates a known one's connection type, and
	 * notifies the devices listener when something changed.
	 */
	private void checkAndUpdateDevicesList(String targetDeviceMacAddress, String targetDeviceName, String targetDeviceIP, String targetDeviceOS, String connType) {
		if(targetDeviceMacAddress.equalsIgnoreCase(Global.MAC_ADDRESS)) {		//don't show this device to this Device UI
			return;
		}
		
		boolean isDeviceAlreadyExistsInMap = LaunchActivityUtil.SINGLETON.isDeviceAlreadyExistsInMap(targetDeviceMacAddress, targetDeviceName);
		
		Log.addLogEntryWithSysout("MyDevices -> checkAndUpdateDevicesList -> isDeviceAlreadyExistsInMap: "+isDeviceAlreadyExistsInMap);
		
		boolean updateFlag = false;
		if(isDeviceAlreadyExistsInMap) {		//update the Connection type
			Log.addLogEntryWithSysout("MyDevices -> checkAndUpdateDevicesList -> Device already exists in list, update the list for connection type: "+targetDeviceName+"|"+targetDeviceMacAddress+"|"+connType);
			// updateFlag stays false when the list reports no change, so no notify is sent.
			updateFlag = LaunchActivityUtil.SINGLETON.updateConnectionTypeMyDevicesItemList(targetDeviceMacAddress, connType);
		}
		else {				//add new to list
			Log.addLogEntryWithSysout("MyDevices -> checkAndUpdateDevicesList -> Device doesn't exists in list, addToMyDevicesDir: "+targetDeviceName+"|"+targetDeviceMacAddress+"|"+connType);
			LaunchActivityUtil.SINGLETON.addToMyDevicesDir(targetDeviceMacAddress, targetDeviceName, targetDeviceIP, targetDeviceOS, connType);
			// A newly added device always triggers a notify.
			updateFlag = true;
			Log.addLogEntryWithSysout("MyDevices -> checkAndUpdateDevicesList -> Device doesn't exists in list, updateFlag: "+updateFlag);
		}
					
		if(updateFlag) {
			if(MyDevicesImpl.SINGLETON.devicesListener != null) {
						Log.addLogEntryWithSysout("MyDevices -> checkAndUpdateDevicesList -> notifyDeviceDataSetChanged");
						MyDevicesImpl.SINGLETON.devicesListener.notifyDeviceDataSetChanged();
			}
			else {
				Log.addLogEntryWithSysout("MyDevices -> checkAndUpdateDevicesList -> devicesListener == null");
			}
		}
	}
	
	/**
	 * Unlike checkAndUpdateDevicesList, this never adds a device; a device not already in the UI
	 * list is ignored.
	 */
	public void checkAndUpdateDevicesOnlineStatus(String targetDeviceMacAddress, String targetDeviceName, String connType) {
		if(targetDeviceMacAddress.equalsIgnoreCase(Global.MAC_ADDRESS)) {		//don't show this device to this Device UI
			return;
		}
				
		boolean isDeviceAlreadyExistsInMap = LaunchActivityUtil.SINGLETON.isDeviceAlreadyExistsInMap(targetDeviceMacAddress, targetDeviceName);
		
		boolean updateFlag = false;
		if(isDeviceAlreadyExistsInMap) {		//update the Connection type
			Log.addLogEntryWithSysout("Device already exists in list, update the device online status: "+targetDeviceName+"|"+targetDeviceMacAddress+"|"+connType);
			updateFlag = LaunchActivityUtil.SINGLETON.updateConnectionTypeMyDevicesItemList(targetDeviceMacAddress, connType);		
		}
		
		if(updateFlag) {
			if(MyDevicesImpl.SINGLETON.devicesListener != null) {
				MyDevicesImpl.SINGLETON.devicesListener.notifyDeviceDataSetChanged();
			}
		}
				
	}
	
	/**
	 * Called from the background load task with the parsed file contents; null or empty input only
	 * logs, so no connection requests go out.
	 */
	void getMyDevicesFromPropsFileStatus(Map<String, ArrayList<String>> tempMyDevicesMap) {
				
		if(tempMyDevicesMap != null && tempMyDevicesMap.size() != 0) {
			
			Log.addLogEntryWithSysout("MyDevices -> getMyDevicesFromPropsFileStatus -> myDevicesMapFromPropsFile: "+tempMyDevicesMap);
			
			for (String entry : tempMyDevicesMap.keySet()) {
				
				if(entry.equalsIgnoreCase(Global.MAC_ADDRESS)) {	//don't add this device in its My Devices list
					continue;
				}
				
				// A stored list too short for these indexes throws, which ends the loop before any
				// request is sent; the load task's catch logs the exception.
				ArrayList<String> deviceDetailsWithConnType = tempMyDevicesMap.get(entry);
				String deviceName = deviceDetailsWithConnType.get(Global.DEVICE_NAME_INDEX);
				String ipAddress = deviceDetailsWithConnType.get(Global.IP_INDEX);
				String models = deviceDetailsWithConnType.get(Global.OS_INDEX);
				
				updateDefaultDeviceDetailsMap(deviceName, ipAddress, entry, models);
							
			}
			
			//perform this in backgroundAsync thread
			MyDevicesImpl.SINGLETON.sendDeviceDetailsToMyDevices(MyDevices.SINGLETON.myDevicesMap);
		}
		else {
			Log.addLogEntryWithSysout("MyDevices -> getMyDevicesFromPropsFileStatus -> No existing devices found");
		}
		
	}

	/** testing **/
	public static void main(String args[]) {
		
		// Creates the shared pool that FileTransferImpl's status methods submit to, if nothing has
		// created it yet.
		if(Global.executor == null) {
			Global.executor = Executors.newFixedThreadPool(Global.nThreads);
		}
		
		SINGLETON.initDevicesFromPropsFile();
		
	}
	
}
