package ixdeno.client.devices;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import ixdeno.client.LaunchActivity;
import ixdeno.client.beam.model.CFile;
import ixdeno.client.beam.server.FileSystemHandler;
import ixdeno.client.beam.server.ResponseSendUtil;
import ixdeno.client.handler.IntranetMessageHandlerAction;
import ixdeno.client.log.Log;
import ixdeno.client.service.comm.RequestUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.LaunchActivityUtil;
import ixdeno.client.utils.UtilRestApi;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

import javax.json.JsonArray;
import javax.json.JsonObject;

/**
 * Singleton that asks peer devices for their file system and answers their requests. Replies are
 * turned into LaunchActivity.fileSystem, and the one registered listener is told when it changes.
 */
public class DeviceExplorerActivityUtil {
	/**
	 * Holds at most one listener: registering replaces it and removing clears it. Every notify
	 * call is skipped while it is null.
	 */
	private DevicesListener devicesListener = null;
	
	public static DeviceExplorerActivityUtil SINGLETON = new DeviceExplorerActivityUtil();
	private DeviceExplorerActivityUtil(){
		
	}
	
	// sorts by name, case-insensitive, with folders before files
	private Comparator<CFile> fileFolderByNameComparator = new Comparator<CFile>() {
		@Override
		public int compare(CFile one, CFile two) {
			int compareVal = -1;
			try {
				// The name comparison is computed first. The folder/file rule below overrides it
				// only when the two kinds differ.
				compareVal = one.getName().toLowerCase().compareTo(two.getName().toLowerCase());
				if(!two.isFile() && one.isFile()) // a file goes after a folder
					return 1;
				else if(two.isFile() && !one.isFile()) // a folder goes before a file
					return -1;
			}catch(Throwable e){
				// Any failure, for example a null name, orders the first item before the second.
				e.printStackTrace();
				return -1;
			}
			return compareVal;
		}
	};
	
	public void registerMyDevicesListener(DevicesListener listener){
		devicesListener = listener;
	}
	
	
	void removeMyDevicesListener(){
		devicesListener = null;
	}
	
	
	/**
	 * The device record is a positional list read by MAC address. Nothing is sent when the record
	 * is missing or empty. Connection type and port exist only when the list has exactly
	 * userMapWithIPPortConnType_SIZE entries; any other size goes through UtilRestApi. Errors are
	 * printed and swallowed, with no retry.
	 */
	public void sendRequestForGetFileSystemOfSelectedDevice(String selectedDeviceMacAddress,String localDeviceName) {
			
		String requestUUID = UUID.randomUUID().toString();
		JsonObject rootObject = RequestUtil.getStringFor_requestForDeviceFileSystem(requestUUID);
		String deviceConnectionType = null;
		String deviceTargetPort = null;
		try {
			ArrayList userMap = MyDevices.SINGLETON.myDevicesMap.get(selectedDeviceMacAddress);
			if(userMap!=null && userMap.size()!=0) {
				String deviceName = userMap.get(Global.DEVICE_NAME_INDEX).toString();
				String ipAddress = userMap.get(Global.IP_INDEX).toString();
				if(userMap.size() == Global.userMapWithIPPortConnType_SIZE) {
					deviceConnectionType = userMap.get(Global.CONNECTION_TYPE_INDEX).toString();
					deviceTargetPort     = userMap.get(Global.BEAM_METASERVER_PORT_INDEX).toString();
					System.out.println(new Date() + "\t sendRequestForGetFileSystemOfSelectedDevice -> macAddress: " + selectedDeviceMacAddress + ", deviceConnectionType: " + deviceConnectionType);
					// "Intranet" is matched case-insensitively and sent directly to the peer's IP
					// and metaserver port. Any other type goes through UtilRestApi.
					if(deviceConnectionType.equalsIgnoreCase("Intranet")) {
						// Throws UnknownHostException for an unresolvable address, which ends in
						// the catch below with nothing sent.
						InetAddress deviceIpAddress = InetAddress.getByName(ipAddress);
						IntranetMessageHandlerAction.SINGLETON.sendRequestToPeer_forGetFileSystemOfDevice(deviceIpAddress, deviceTargetPort, rootObject.toString());
					}else {
						UtilRestApi.sendHighPriorityRequestToPeerWithIP(rootObject, deviceName, ipAddress, selectedDeviceMacAddress);
					}
				}else {
					UtilRestApi.sendHighPriorityRequestToPeerWithIP(rootObject, deviceName, ipAddress, selectedDeviceMacAddress);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Unlike the device request, the record is not checked for null. A missing device ends in the
	 * catch below and nothing is sent. The save and fast-search flags are always false here.
	 */
	public void sendRequestForGetFileSystemOfSelectedFolder(String nodeUUID,String device,String localDeviceName){
		
		String requestUUID      = UUID.randomUUID().toString();
		boolean isRequestToSave = false;
		boolean isFastSearch    = false;
		JsonObject rootObject = RequestUtil.getStringFor_requestForDeviceChildFileSystem(nodeUUID,requestUUID,isRequestToSave,isFastSearch);
			try {
			ArrayList userMap = MyDevices.SINGLETON.myDevicesMap.get(device);
			String deviceName = userMap.get(Global.DEVICE_NAME_INDEX).toString();
			String ipAddress = userMap.get(Global.IP_INDEX).toString();
			String deviceConnectionType = null;
			String deviceTargetPort     = null;
			
			if(userMap.size() == Global.userMapWithIPPortConnType_SIZE) {
				deviceConnectionType = userMap.get(Global.CONNECTION_TYPE_INDEX).toString();
				deviceTargetPort     = userMap.get(Global.BEAM_METASERVER_PORT_INDEX).toString();
				System.out.println(new Date() + "\t sendRequestForGetFileSystemOfSelectedFolder -> macAddress: " + device + ", deviceConnectionType: " + deviceConnectionType);
				if(deviceConnectionType.equalsIgnoreCase("Intranet")) {
					InetAddress deviceIpAddress = InetAddress.getByName(ipAddress);
					IntranetMessageHandlerAction.SINGLETON.sendRequestToPeer_forGetChildFileSystemOfDevice(deviceIpAddress, deviceTargetPort, rootObject.toString());
				}else {
					UtilRestApi.sendHighPriorityRequestToPeerWithIP(rootObject, deviceName, ipAddress, device);
				}
			 }else {
			 	UtilRestApi.sendHighPriorityRequestToPeerWithIP(rootObject, deviceName, ipAddress, device);
			 } 
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Answers a peer: the local file system is built for the requested node and sent back to the
	 * requester's name, IP and MAC. These getString calls sit outside any try, so a missing key
	 * throws to the caller.
	 */
	public void handle_getFileSystemOfDevice(JsonObject dataObject) {
		
		String requestUUID   = dataObject.getString("nodeUUID");
		String sourceDevice = dataObject.getString("macAddress");
		String deviceName   = dataObject.getString("deviceName");
		String ipAddress    = dataObject.getString("ipAddress");
		String os           = dataObject.getString("OS");
		UtilRestApi.sendHighPriorityRequestToPeerWithIP(FileSystemHandler.SINGLETON.getFileSystemOfDevice(requestUUID),deviceName,ipAddress,sourceDevice);
		
	}

	public void handle_putFileSystemOfDevice(JsonObject dataObject) {
		// The shared list is replaced before parsing. An empty, malformed or failing reply
		// therefore still clears the previous listing.
		LaunchActivity.fileSystem = new ArrayList<DeviceExplorerItem>();
		
		// A missing key gives null, which is handled below. A value that is not an array throws
		// ClassCastException to the caller.
		JsonArray fileSystemObject  = (JsonArray)dataObject.get("fileSystem");
		String nodeUUID      = dataObject.getString("nodeUUID");
		String sourceDevice = dataObject.getString("macAddress");
		String deviceName   = dataObject.getString("deviceName");
		String os           = dataObject.getString("OS");
		
		// Strips every double quote from these fields, not just surrounding ones.
		nodeUUID = nodeUUID.replaceAll("\"", "");
		sourceDevice = sourceDevice.replaceAll("\"", "");
		deviceName   = deviceName.replaceAll("\"","");
		os           = os.replaceAll("\"","");
		
		try{
			if(fileSystemObject == null || fileSystemObject.size() == 0) {
				Log.addLogEntryWithSysout("No file/folder" + sourceDevice + "|" + deviceName);
				// Notifies even when there are no entries, so the view redraws empty.
				if(devicesListener != null)
					devicesListener.notifyDriveDataSetChanged();
				return;
			}
				
			try{ 
				int fileCount = fileSystemObject.size();
				
				for(int i=0;i<fileCount;i++) {
					JsonObject driveDetail = fileSystemObject.getJsonObject(i);
					String  uncPath=driveDetail.getString("uncPath");
					String realPath=driveDetail.getString("realPath");
					boolean isSecure=driveDetail.getBoolean("isSecure");
					boolean isFile=driveDetail.getBoolean("isFile");
					// Top-level entries always become drive items: isDrive true, isFile false,
					// unchecked.
					DeviceExplorerItem deviceExplorerItemObj = new DeviceExplorerItem(uncPath,realPath,sourceDevice,os,true,false,isSecure,false);
					LaunchActivity.fileSystem.add(deviceExplorerItemObj);
				}
				if(devicesListener != null)
					devicesListener.notifyDriveDataSetChanged();
			}catch(Throwable e) {
				e.printStackTrace();
			}
			return;
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Child listing. Here "fileSystem" holds a JSON string wrapping an escaped array, so it is
	 * unwrapped as text before Gson parses it.
	 */
	public void handle_putChildFileSystemOfDevice(JsonObject dataObject) {
		
		LaunchActivity.fileSystem = new ArrayList<DeviceExplorerItem>();
		String requestUUID = dataObject.getString("childNodeUUID");//this value not used
		
		String sourceIp = dataObject.getString("ipAddress");//this value not used
		String sourceDevice = dataObject.getString("macAddress");
		String deviceName = dataObject.getString("deviceName");
		String os = dataObject.getString("OS");
		// Example: "[{\"name\":\"a\"}]" is read as [{"name":"a"}]. getString removes the outer
		// quotes and the escapes, keeping any quotes or backslashes inside names.
		String fileFolderContent = dataObject.getString("fileSystem");
	
		ArrayList<CFile> imlFileObjList = null; // intermediate list
		
		//to parse json string to list of CFile object
		try {
			 // On a parse failure the list stays null and is treated as empty below.
			 imlFileObjList = new Gson().fromJson(fileFolderContent, new TypeToken<ArrayList<CFile>>(){}.getType());//parse json to java object
		} catch (Throwable e) {
			e.printStackTrace();
		}	
		
		try{
			
			if(imlFileObjList==null || imlFileObjList.size()==0){
				Log.addLogEntryWithSysout("No file/folder" + sourceDevice + "|" + deviceName);
				if(devicesListener != null)
					devicesListener.notifyChildDataSetChanged();
				return;
			}
			// Folders come first, then files, each group ordered by lower-cased name.
			Collections.sort(imlFileObjList, fileFolderByNameComparator); // sort file by names and folders go first after sorting by name
			
			int fileCount=imlFileObjList.size();
			for(int i = 0; i <fileCount; i++) {
				CFile fileCObj = imlFileObjList.get(i);
				String fileName = fileCObj.getName();
				boolean isSecureFlag = fileCObj.isSecure();
				if(fileCObj.isFile()) {
					// Child items use the bare name as both display and real path. isDrive is
					// false, and isFile decides the icon.
					DeviceExplorerItem deviceExplorerItemObj = new DeviceExplorerItem(fileName,fileName,sourceDevice,os,false,true,isSecureFlag,false);
					LaunchActivity.fileSystem.add(deviceExplorerItemObj);
				}else{
					DeviceExplorerItem deviceExplorerItemObj = new DeviceExplorerItem(fileName,fileName,sourceDevice,os,false,false,isSecureFlag,false); 
					LaunchActivity.fileSystem.add(deviceExplorerItemObj);
				}
			} 
			if(devicesListener != null)
					devicesListener.notifyChildDataSetChanged();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}

	
	/**
	 * Called off the UI thread, so the dialog is posted to the main looper. Both buttons send a
	 * reply to the peer. Closing the dialog without a button sends none.
	 */
	public void createAddDeviceApprovalConfirmationDialog(final DeviceDetailsStruct deviceDetails) { //approval confirmation box for requesting device
		try {
			final String msg = "A device with the following details wants to connect.\n\n" + 
								"Name = " + deviceDetails.deviceName + "\n" +
								"OS = " + deviceDetails.connectorOS + "\n" +
								"IP Address = " + deviceDetails.connectorInternalIP + "\n\n" +
								"Go ahead?\n\n";
			
			Handler handler = new Handler(LaunchActivity.getContext().getMainLooper());
			handler.post(new Runnable() {
			    public void run() {
			        new AlertDialog.Builder(LaunchActivity.getActivity())
					.setTitle("Add Device Confirm?")
					.setMessage(msg)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    	approvedAddingDeviceAtGenerator(deviceDetails,"true");
					    }
					 })
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    	approvedAddingDeviceAtGenerator(deviceDetails,"false");
					    	
					    }
					 }).show();
			    }
			});
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On approval the in-memory map is updated before the file save. A save failure is only
	 * printed and the device stays in the map. The peer gets the status string in both cases.
	 */
	private void approvedAddingDeviceAtGenerator(DeviceDetailsStruct deviceDetailsObj, String approvalStatus) {
		if(approvalStatus.equalsIgnoreCase("true")) {
			
			Log.addLogEntryWithSysout("Approval success for adding device: " + deviceDetailsObj.deviceName);
			MyDevices.SINGLETON.updateDefaultDeviceDetailsMap(deviceDetailsObj.deviceName, deviceDetailsObj.connectorInternalIP, deviceDetailsObj.connectorMacAddress, deviceDetailsObj.connectorOS);
			try {
				MyDevicesImpl.SINGLETON.saveDeviceInfoToFile(deviceDetailsObj.deviceName, deviceDetailsObj.connectorInternalIP, deviceDetailsObj.connectorMacAddress, deviceDetailsObj.connectorOS);
			}catch(Exception e) {
				System.out.println(e.getMessage());
			}
		}else {
			Log.addLogEntryWithSysout("Approval denied for adding device: " + deviceDetailsObj.deviceName);
		}
		
		// true or false
		UtilRestApi.sendHighPriorityRequestToPeerWithIP(ResponseSendUtil.generateConnectToDeviceResponseJson(approvalStatus),deviceDetailsObj.deviceName,deviceDetailsObj.connectorInternalIP,deviceDetailsObj.connectorMacAddress);
	}
	
	
	/**
	 * Posts to the main looper so this can be called from any thread.
	 */
	public void showAlertOnActivity(final String msg) { // shows alert on main context/activity
		 	Handler handler = new Handler(LaunchActivity.getContext().getMainLooper());
			handler.post(new Runnable() {
			    public void run() {
			    	LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.getActivity(),msg);
			    }
			});	 			
	}	
}
