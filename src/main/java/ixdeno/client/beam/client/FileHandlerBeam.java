/*
 * Serves beam file requests that arrive as JSON objects. One handler asks a remote source device,
 * through HugeFileTransfer, to send a copied file or folder to this device. The other two handlers
 * send a local file or folder to the requesting device. Both zip a folder into a temp directory
 * first, report progress to the remote and set a wake lock keyed by the transfer UUID. They then
 * start the upload on Global.executor: one over TCP to the remote's ports, the other through
 * HugeFileTransfer.putAWSToRemote.
 */
package ixdeno.client.beam.client;

import android.os.AsyncTask;

import ixdeno.client.beam.transfer.tcp.MetadataCommunicator;
import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.service.transfer.HugeFileTransfer;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.ZipUtil;
import ixdeno.client.wakelock.WakeLockImpl;

import java.io.File;
import java.net.InetAddress;
import java.util.UUID;

import javax.json.JsonObject;

public class FileHandlerBeam {
    
    /**
     * The class has no other fields, so this instance carries no state between calls.
     */
    public static FileHandlerBeam SINGLETON = new FileHandlerBeam();
    
    private FileHandlerBeam() {
        
    }

    
    /**
     * Used for BEAM
     * requests the copied file or folder from the source device into the dir targetDirPathToPasteTo
     * @param jobj
     * @param clientGuid
     */
    public void handle_dispatchRequestToSrcDeviceToTransferCopiedFilesToTargetDevice(JsonObject jobj, String clientGuid) {
        
        // toString keeps the surrounding quotes of a JSON string value, so every double quote is
        // stripped, including any inside the value. A missing key makes get return null and this
        // line throw; this method has no catch, so the exception reaches the caller.
        String copiedFileFolderParent = jobj.get("copiedFileFolderParent").toString().replaceAll("\"", "");
        String copiedFileFolderName = jobj.get("copiedFileFolderName").toString().replaceAll("\"", "");
        String srcDeviceUser = jobj.get("srcDeviceUser").toString().replaceAll("\"", "");
        String srcDeviceMacAddress = jobj.get("srcDeviceMacAddress").toString().replaceAll("\"", "");
        String targetDirPathToPasteTo = jobj.get("targetDirPathToPasteTo").toString().replaceAll("\"", "");
        
        //Used in BEAM 
        String ipAddress = jobj.get("ipAddress").toString().replaceAll("\"", "");
        String macAddress = jobj.get("macAddress").toString().replaceAll("\"", "");
        
        // Example: parent /sdcard/Docs and name a.txt give /sdcard/Docs/a.txt.
        String copiedFileFullPath = copiedFileFolderParent + "/" + copiedFileFolderName;
        
        // A fresh UUID per request identifies this transfer; the second argument, NA, is passed on
        // as is.
        String uuid = UUID.randomUUID().toString();
        
        HugeFileTransfer.SINGLETON.requestForFile_fromRemoteToLocal
                    (uuid, "NA", copiedFileFullPath, 
                        targetDirPathToPasteTo, srcDeviceUser, srcDeviceMacAddress);
    }

    
    /**
     * Used for BEAM - transfers the requested file or folder to the remote device over TCP
     * @param jobj
     * @param deviceName
     * @param secureOrInsecure
     */
    public void handle_getDataRequest_Intranet(JsonObject jobj, String deviceName, String secureOrInsecure) {
        // Every failure below, including a missing JSON key, is caught and printed, so the
        // requester gets no error reply from this method.
        try {
            String filePathToCopyFrom = jobj.get("filePathToCopyFrom").toString().replaceAll("\"", "");
            String targetDirPathToPasteTo = jobj.get("targetDirPathToPasteTo").toString().replaceAll("\"", "");

            //Used in BEAM
            String macAddress = jobj.get("macAddress").toString().replaceAll("\"", "");
            String ipAddress = jobj.get("ipAddress").toString().replaceAll("\"", "");
            String deviceType = jobj.get("deviceType").toString().replaceAll("\"", "");
            String UUID_ForTransfer = jobj.get("UUID_ForTransfer").toString().replaceAll("\"", "");
            // The ports arrive as strings and are passed on unparsed to the status messages and to
            // the TCP transfer.
            String beamMetaServerPort = jobj.get("beamMetaServerPort").toString().replaceAll("\"", "");
            String httpdCommunicationPort = jobj.get("httpdCommunicationPort").toString().replaceAll("\"", "");
            
            // Backslashes become forward slashes so that a Windows-style path from the requester
            // still splits into parent and name below.
            String sourceFilePath = filePathToCopyFrom.replaceAll("\"", "").replaceAll("\\\\", "/");
            String targetFilePath = targetDirPathToPasteTo.replaceAll("\"", "");
            
            // isDirectory is false for a path that does not exist, so such a path takes the
            // single-file branch.
            boolean isDir = new File(sourceFilePath).isDirectory();
            // A path with no parent, such as a bare name, makes getParentFile return null and this
            // line throw; the outer catch absorbs it.
            String sourceDirPathToCopyFrom = new File(sourceFilePath).getParentFile().toString();
            String sourceFileFolderName = new File(sourceFilePath).getName();
            
            Log.addLogEntryWithSysout("FileHandler -> handle_getDataRequest -> sourceFilePath: " + sourceFilePath + ", targetDirPathToPasteTo: " + targetFilePath + ", sourceFileFolderName: " + sourceFileFolderName + ", isDir: " + isDir + ", deviceName: " + deviceName + ", macAddress: " + macAddress);
            
            // The wake lock is keyed by the transfer UUID. Each early return below releases it,
            // while on the hand-off paths it is still set when this method returns.
            WakeLockImpl.SINGLETON.setWakeLock(true,UUID_ForTransfer);

            //A folder is zipped before the transfer
            if (isDir) {
                String tempDir = Common.SINGLETON.createTempDirToSaveTempFile("ixdeno");
                // Null means no temp dir could be made; the request is dropped without telling the
                // remote.
                if (tempDir == null){
                    WakeLockImpl.SINGLETON.setWakeLock(false,UUID_ForTransfer);
                    return;
                }

                // The zip is placed in the temp dir and keeps the folder's bare name, with no
                // extension added.
                String finalZipFilePath = tempDir + File.separator + sourceFileFolderName;

                System.out.println("Preparing to transfer '" + sourceFilePath + "' folder");

                String message = "Creating Zip for: " + sourceFilePath;
                Log.addLogEntryWithSysout(message);
                // Status messages go to the requester's IP on the meta-server port it sent, so it
                // can show progress while the folder is zipped.
                MetadataCommunicator.SINGLETON.sendStatusMessageToDevice_Intranet(UUID_ForTransfer,beamMetaServerPort, ipAddress,message);

                boolean success = ZipUtil.createZipForUpload(sourceFilePath, finalZipFilePath);
                if (!success) {
                    message = "Creating Zip failed for: " + sourceFilePath;
                    Log.addLogEntryWithSysout(message);
                    MetadataCommunicator.SINGLETON.sendStatusMessageToDevice_Intranet(UUID_ForTransfer,beamMetaServerPort, ipAddress,message);
                    WakeLockImpl.SINGLETON.setWakeLock(false,UUID_ForTransfer);
                    return;
                }
                message = "Done creating Zip for: " + sourceFilePath;
                Log.addLogEntryWithSysout(message);
                MetadataCommunicator.SINGLETON.sendStatusMessageToDevice_Intranet(UUID_ForTransfer,beamMetaServerPort, ipAddress,message);

                // In the folder case the zip file is sent and marked as folder; in the file case
                // below, null is passed, so the source path itself is sent.
                handleRequest_Intranet(UUID_ForTransfer, deviceName, sourceDirPathToCopyFrom, sourceFileFolderName, targetFilePath, "folder", secureOrInsecure, finalZipFilePath, ipAddress, beamMetaServerPort, httpdCommunicationPort, deviceType);
            }
            else {//A single file is transferred as is
                handleRequest_Intranet(UUID_ForTransfer, deviceName, sourceDirPathToCopyFrom, sourceFileFolderName, targetFilePath, "file", secureOrInsecure, null, ipAddress, beamMetaServerPort, httpdCommunicationPort, deviceType);
            }

        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Starts the TCP upload in the background, so the caller returns at once and any failure is
     * only printed. executeOnExecutor with Global.executor runs it there rather than on
     * AsyncTask's default serial queue.
     */
    private void handleRequest_Intranet(final String UUID_ForTransfer, final String deviceName, final String sourceDirPathToCopyFrom,
			 final String sourceFileFolderName, final String targetFilePath,
			 final String fileOrFolder, final String secureOrInsecure, final String finalZipFilePath,
                                         final String ipAddress,final String remoteBeamMetaServerPort,
                                                final String httpdCommunicationPort,
                                         final String deviceType) {

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... args) {
                try {
                    // getByName runs inside the background task, so a host-name lookup does not
                    // block the caller; an IP literal is only parsed.
                    HugeFileTransfer.SINGLETON.putTCPToRemote
                            (UUID_ForTransfer, sourceDirPathToCopyFrom, sourceFileFolderName, targetFilePath, deviceName, fileOrFolder, finalZipFilePath, InetAddress.getByName(ipAddress),
                                remoteBeamMetaServerPort,httpdCommunicationPort, secureOrInsecure,deviceType);
                    }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }
        };

        asyncTask.executeOnExecutor(ixdeno.client.utils.Global.executor);
    }
    
    
    /**
     * Used for BEAM - transfers the requested file or folder to the remote device through AWS
     * @param jobj
     * @param deviceName
     * @param secureOrInsecure
     */
    public void handle_getDataRequestP2P(JsonObject jobj, String deviceName, String secureOrInsecure) {
        // Same flow as handle_getDataRequest_Intranet, except that progress goes through
        // HugeFileTransfer's internet status call, addressed by device name, IP and MAC, and no
        // port keys are read.
        try {
            String filePathToCopyFrom = jobj.get("filePathToCopyFrom").toString().replaceAll("\"", "");
            String targetDirPathToPasteTo = jobj.get("targetDirPathToPasteTo").toString().replaceAll("\"", "");

            //Used in BEAM
            String macAddress = jobj.get("macAddress").toString().replaceAll("\"", "");
            String ipAddress = jobj.get("ipAddress").toString().replaceAll("\"", "");
            String deviceType = jobj.get("deviceType").toString().replaceAll("\"", "");
            String UUID_ForTransfer = jobj.get("UUID_ForTransfer").toString().replaceAll("\"", "");

            String sourceFilePath = filePathToCopyFrom.replaceAll("\"", "").replaceAll("\\\\", "/");
            String targetFilePath = targetDirPathToPasteTo.replaceAll("\"", "");

            boolean isDir = new File(sourceFilePath).isDirectory();
            String sourceDirPathToCopyFrom = new File(sourceFilePath).getParentFile().toString();
            String sourceFileFolderName = new File(sourceFilePath).getName();

            Log.addLogEntryWithSysout("FileHandler -> handle_getDataRequest -> sourceFilePath: " + sourceFilePath + ", targetDirPathToPasteTo: " + targetFilePath + ", sourceFileFolderName: " + sourceFileFolderName + ", isDir: " + isDir + ", macAddress: " + macAddress);

            WakeLockImpl.SINGLETON.setWakeLock(true,UUID_ForTransfer);

            //A folder is zipped before the transfer
            if (isDir) {
                String tempDir = Common.SINGLETON.createTempDirToSaveTempFile("ixdeno");
                if (tempDir == null){
                    WakeLockImpl.SINGLETON.setWakeLock(false,UUID_ForTransfer);
                    return;
                }

                String finalZipFilePath = tempDir + File.separator + sourceFileFolderName;

                System.out.println("Preparing to transfer '" + sourceFilePath + "' folder");

                String message = "Creating Zip for: " + sourceFilePath;
                Log.addLogEntryWithSysout(message);
                HugeFileTransfer.SINGLETON.sendStatusMessageToDevice_Internet(UUID_ForTransfer, deviceName,ipAddress, macAddress, message);

                boolean success = ZipUtil.createZipForUpload(sourceFilePath, finalZipFilePath);
                if (!success) {
                    message = "Creating Zip failed for: " + sourceFilePath;
                    Log.addLogEntryWithSysout(message);
                    HugeFileTransfer.SINGLETON.sendStatusMessageToDevice_Internet(UUID_ForTransfer, deviceName,ipAddress, macAddress, message);
                    WakeLockImpl.SINGLETON.setWakeLock(false,UUID_ForTransfer);
                    return;
                }
                message = "Done creating Zip for: " + sourceFilePath;
                Log.addLogEntryWithSysout(message);
                HugeFileTransfer.SINGLETON.sendStatusMessageToDevice_Internet(UUID_ForTransfer, deviceName,ipAddress, macAddress, message);

                // The requester's MAC is passed as the remote MAC for the upload; the folder and
                // file cases differ only in the kind string and the zip path.
                handleRequestP2P(UUID_ForTransfer, macAddress, sourceDirPathToCopyFrom, sourceFileFolderName, targetFilePath, "folder", secureOrInsecure, finalZipFilePath, ipAddress, deviceName, deviceType);
            }
            else {//A single file is transferred as is
                handleRequestP2P(UUID_ForTransfer, macAddress, sourceDirPathToCopyFrom, sourceFileFolderName, targetFilePath, "file", secureOrInsecure, null, ipAddress, deviceName, deviceType);
            }

        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs putAWSToRemote in the background on Global.executor; the literal true is passed through
     * unchanged, and exceptions are only printed.
     */
    private void handleRequestP2P(final String UUID_ForTransfer,final String remoteMacAddress,final String sourceDirPathToCopyFrom,
			 final String sourceFileFolderName, final String targetFilePath,
			 final String fileOrFolder, final String secureOrInsecure, final String finalZipFilePath,
                                               final String ipAddress, final String deviceName, final String deviceType) {
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				
			}

			@Override
			protected Void doInBackground(Void... args) {
				try {
					HugeFileTransfer.SINGLETON.putAWSToRemote(UUID_ForTransfer,
										 sourceDirPathToCopyFrom, 
							sourceFileFolderName, targetFilePath, fileOrFolder, finalZipFilePath, secureOrInsecure, true, 
                                                                                                ipAddress, deviceName, deviceType, remoteMacAddress);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				return null;
			}
			
			@Override
            protected void onPostExecute(Void result) {
				
            }
		};
		
		asyncTask.executeOnExecutor(ixdeno.client.utils.Global.executor);
	}
    
}
