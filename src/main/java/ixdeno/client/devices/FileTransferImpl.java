/*
 * Routes copy-paste work between this device and paired devices, and relays transfer status and
 * progress to one UI listener. Paste requests are handed to a new Paste object on each call. The
 * overwrite check looks up the target MAC in MyDevices.SINGLETON.myDevicesMap and sends the check
 * by one of two routes: straight to the peer's meta-server port over the LAN, or through
 * UtilRestApi for Internet peers. Each status method wraps its listener call in a Runnable on
 * Global.executor, so callers do not wait for the listener. The listener field is the only state
 * shared between the calling threads and those tasks.
 */
package ixdeno.client.devices;

import ixdeno.client.handler.IntranetMessageHandlerAction;
import ixdeno.client.log.Log;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.UtilRestApi;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.json.JsonObject;

public class FileTransferImpl {
	
	public static FileTransferImpl SINGLETON = new FileTransferImpl();
	
	/**
	 * Holds at most one listener, and status tasks read it when they run, not when they are
	 * queued.
	 */
	private FileTransferListener fileTransferListeners = null;
	
	/**
	 * Only two LAN existence checks run at once; a third waits in the queue until a thread is
	 * free.
	 */
	private final ExecutorService isFileExistsExecutorService = Executors.newFixedThreadPool(2);
	
	private FileTransferImpl() {
		
		
	}
	
	/**
	 * Delegates to a new Paste per call, so this class keeps no state between pastes.
	 */
	public void pasteFromRemoteToLocal(String targetDeviceMacAddress, final String targetDirPathToPaste,
										final String srcDirPathToCopyFrom, 
										final String copiedFileFolderName, final String remoteDeviceName) {
		Paste p = new Paste();
		p.pasteFromRemoteToLocal(targetDeviceMacAddress, targetDirPathToPaste, srcDirPathToCopyFrom, 
									copiedFileFolderName, remoteDeviceName);
		
	}
	
	/**
	 * Same delegation as pasteFromRemoteToLocal, through Paste's SD-card path.
	 */
	public void pasteFromRemoteToLocalSDCard(String targetDeviceMacAddress, final String targetDirPathToPaste,
			final String srcDirPathToCopyFrom, 
			final String copiedFileFolderName, final String remoteDeviceName) {
		Paste p = new Paste();
		p.pasteFromRemoteToLocalSDCard(targetDeviceMacAddress, targetDirPathToPaste, srcDirPathToCopyFrom, 
				copiedFileFolderName, remoteDeviceName);
		
	}
	
	/**
	 * Asks the peer whether the item already exists at the target path, picking the route from the
	 * stored connection type.
	 */
	public void writeOrOverwriteOnRemote(String targetDeviceMacAddress, final String targetDirPathToPaste,
			 final String srcDirPathToCopyFrom, 
			 final String copiedFileFolderName) {
		
		try {
			ArrayList<String> deviceDetailsWithConnType = MyDevices.SINGLETON.myDevicesMap.get(targetDeviceMacAddress);
			// If the entry is missing or not of the full size, the method only logs and returns,
			// and the listener hears nothing.
			if(deviceDetailsWithConnType != null && deviceDetailsWithConnType.size() == Global.userMapWithIPPortConnType_SIZE) {
				
				String ipAddress = deviceDetailsWithConnType.get(Global.IP_INDEX);
				String connType = deviceDetailsWithConnType.get(Global.CONNECTION_TYPE_INDEX);
				String hostBeamMetaServerPortStr = deviceDetailsWithConnType.get(Global.BEAM_METASERVER_PORT_INDEX);
				
				String remoteDeviceName = deviceDetailsWithConnType.get(Global.DEVICE_NAME_INDEX);
				
				System.out.println(new Date()+"\t writeOrOverwriteOnRemote -> userIdFromSelectedDevice: macAddress: "+targetDeviceMacAddress
						+", connectionType: "+connType);
				
				// Any other connection type, such as Offline, matches neither branch, so nothing
				// is sent.
				if(connType.equalsIgnoreCase("Intranet")) {
					// getByName can throw UnknownHostException for a bad address, and the catch
					// below turns that into a device status message.
					InetAddress hostInetAddress_clientSide = InetAddress.getByName(ipAddress);
					
					checkIfFileOrFolderExists_Intranet(targetDirPathToPaste, srcDirPathToCopyFrom, copiedFileFolderName, 
														remoteDeviceName, hostInetAddress_clientSide, hostBeamMetaServerPortStr);
				}
				else if(connType.equalsIgnoreCase("Internet")) {
					String deviceId = remoteDeviceName;
					String message = targetDeviceMacAddress; //sending mac address for lookup
					
					// Runs on this thread, so an exception from the REST send lands in this
					// method's catch.
					checkIfFileOrFolderExistsAWS(targetDirPathToPaste, srcDirPathToCopyFrom, copiedFileFolderName, remoteDeviceName, deviceId, ipAddress, message);
				}
			}
			else {
				Log.addLogEntryWithSysout("Could not paste "+copiedFileFolderName);
				return;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			updateTransferStatusDevice(targetDirPathToPaste, copiedFileFolderName, "Could not paste "+copiedFileFolderName);
		}
	}
	
	private void checkIfFileOrFolderExists_Intranet(final String targetDirPathToPaste, final String srcDirPathToCopyFrom, 
													final String copiedFileFolderName, final String remoteDeviceName,
													final InetAddress hostInetAddress, final String hostBeamMetaServerPortStr) {
		// The send runs on the two-thread pool, so this method returns before the message goes
		// out, and failures show up only through the listener.
		Runnable task = new Runnable() {
			
			public void run() {
				
				try {
					
					JsonObject writeOrOverwriteOnRemote = DataSendUtil.getStringFor_checkIfFileOrFolderExists(
																	targetDirPathToPaste, srcDirPathToCopyFrom, 
																	copiedFileFolderName);
					String jsonStrWriteOrOverwriteOnRemote = writeOrOverwriteOnRemote.toString();
					
					// Example: a 240-character JSON string gets 760 spaces appended, one
					// concatenation per pass.
					while(jsonStrWriteOrOverwriteOnRemote.length() < 1000) {	//pad the message to at least 1000 characters
						jsonStrWriteOrOverwriteOnRemote = jsonStrWriteOrOverwriteOnRemote + " ";
					}
					
					// getBytes uses the platform default charset, so non-ASCII paths can make the
					// array longer than the padded character count.
					byte[] jsonWriteOrOverwriteOnRemoteByteArr = jsonStrWriteOrOverwriteOnRemote.getBytes();
							
					// A port string that is not a number throws here, and the catch below reports
					// it to the listener, so nothing is sent.
					int hostBeamMetaServerPortInt = Integer.parseInt(hostBeamMetaServerPortStr);
					
					IntranetMessageHandlerAction.SINGLETON.checkIfFileOrFolderExists(hostInetAddress, hostBeamMetaServerPortInt, 
																jsonWriteOrOverwriteOnRemoteByteArr, remoteDeviceName);
					
				} 
				catch (Exception e) {
					e.printStackTrace();
					updateTransferStatusDevice(targetDirPathToPaste, copiedFileFolderName, "Could not paste "+copiedFileFolderName);
				} 
				
			}
		};
		
		isFileExistsExecutorService.submit(task);
	}
	
	/**
	 * Builds the same check message as the LAN path but sends it unpadded through UtilRestApi.
	 */
	private void checkIfFileOrFolderExistsAWS(String targetDirPathToPaste, String srcDirPathToCopyFrom,
			String copiedFileFolderName, String remoteDeviceName, String deviceId, String ipAddress, String message) {
		JsonObject checkIfFileOrFolderExistsStrAWS = DataSendUtil.getStringFor_checkIfFileOrFolderExists(targetDirPathToPaste, 
																					srcDirPathToCopyFrom, copiedFileFolderName);
		UtilRestApi.sendHighPriorityRequestToPeerWithIP(checkIfFileOrFolderExistsStrAWS, deviceId, ipAddress, message);
	}
	
	/**
	 * Any continueWithCopyPaste other than 0 is forwarded with every argument to the listener on
	 * Global.executor; 0 ends here with no callback.
	 */
	public void writeOrOverwriteStatus(final String targetSystemOS, final String targetDeviceMacAddress, final String targetDirPathToPaste,
									final String srcDirPathToCopyFrom, 
									final String copiedFileFolderName, final int continueWithCopyPaste, 
									final String remoteDeviceName) {
		
		if(continueWithCopyPaste == 0) {		//NO - means fileFolder already exists and user does not want to overwrite
			return;
		}
		
		Runnable task = new Runnable() {
			
			public void run() {
				if(fileTransferListeners != null) {
					fileTransferListeners.writeOrOverwriteStatusDevice(targetSystemOS, targetDeviceMacAddress, targetDirPathToPaste, 
														srcDirPathToCopyFrom, copiedFileFolderName, continueWithCopyPaste, remoteDeviceName);
				}
			}
		};
				
		// Global.executor must exist before any status method here runs, since each one submits to
		// it.
		Global.executor.execute(task);
				
	}
	
	/**
	 * The queued task sees this call's arguments because they are final and captured; percentDone
	 * gets no range check.
	 */
	public void updatePercentageTransferredDevice(final String isSenderOrReceiver, final String fileFolderName, final long dataSize, 
													final int percentDone) {
		
		Runnable task = new Runnable() {
			
			public void run() {
				if(fileTransferListeners != null) {
					fileTransferListeners.updatePercentageTransferredDevice(isSenderOrReceiver, fileFolderName, dataSize, percentDone);
				}
			}
		};
				
		Global.executor.execute(task);
	}
	
	public void updateTransferStatusLocal(final String targetDirPathToPasteTo, final String fileFolderName,
											final String sysOutput) {
		Runnable task = new Runnable() {
			
			public void run() {
				if(fileTransferListeners != null) {
					fileTransferListeners.updateTransferStatusLocal(targetDirPathToPasteTo, fileFolderName, sysOutput);
				}
			}
		};
				
		Global.executor.execute(task);
		
	}
	
	/**
	 * Differs from updateTransferStatusLocal only in the listener method it reaches; the catch
	 * blocks in this class use this one.
	 */
	public void updateTransferStatusDevice(final String targetDirPathToPasteTo, final String fileFolderName,
			final String sysOutput) {
		Runnable task = new Runnable() {
			
			public void run() {
				if(fileTransferListeners != null) {
					fileTransferListeners.updateTransferStatusDevice(targetDirPathToPasteTo, fileFolderName, sysOutput);
				}
			}
		};
				
		Global.executor.execute(task);
	}
	
	public void updateStatusMsgLocal(final String sysOutput) {
		Runnable task = new Runnable() {
			
			public void run() {
				if(fileTransferListeners != null) {
					fileTransferListeners.updateStatusMsgLocal(sysOutput);
				}
			}
		};
				
		Global.executor.execute(task);
		
	}
	
	/**
	 * Local-to-remote copy, delegated to a new Paste like the other paste methods.
	 */
	public void pasteToRemote(String targetDeviceMacAddress, final File fileToBeCopied, final String targetDirPathToPaste,
								final String copiedFileFolderName) {
		
		Paste p = new Paste();
		p.pasteFromLocalToRemote(targetDeviceMacAddress, fileToBeCopied, targetDirPathToPaste, copiedFileFolderName);
		
	}
	
	/**
	 * Replaces any listener registered before.
	 */
	public void addFileTransferListener(FileTransferListener fileTransferListener) {
		this.fileTransferListeners = fileTransferListener;
	}
	
	/**
	 * Clears the slot whatever listener is passed, so tasks already queued find null and skip
	 * their callback.
	 */
	public void removeFileTransferListener(FileTransferListener fileTransferListener) {
		this.fileTransferListeners = null;
	}
	
}
