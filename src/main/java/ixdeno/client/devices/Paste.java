/*
 * Starts file transfers between this device and a remote one through the HugeFileTransfer
 * singleton. The remote-to-local methods only create a fresh random transfer UUID and hand the
 * request on. A local-to-remote paste first looks up the target in MyDevices' device map. A single
 * file is sent as it is, while a directory is zipped into a temp dir first and the zip is sent.
 * The connection type "Intranet" selects TCP and "Internet" selects the AWS path. A wake lock
 * keyed by the transfer UUID is set before each outgoing transfer.
 */
package ixdeno.client.devices;

import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.service.transfer.HugeFileTransfer;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.ZipUtil;
import ixdeno.client.wakelock.WakeLockImpl;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.UUID;

public class Paste {
    /**
     * Zip path for the most recent directory paste; miLocalToRemotePasteActionForDir sets it
     * before zipping and then hands it to the transfer call.
     */
    private String zipFilePath = null;

    /**
     * Each call gets its own random UUID to identify the transfer. Any exception is printed and
     * swallowed, so the caller never sees a failure; for example, a null filePathToCopyFrom makes
     * new File throw.
     */
    void pasteFromRemoteToLocal(String deviceMacAddress, String filePathToCopyFrom, String targetDirPathToPasteTo, String remoteDeviceName, String remoteIP) {
        try {
            String UUID_ForTransfer = UUID.randomUUID().toString();
            System.out.println("Copying " + new File(filePathToCopyFrom).getName() + " to " + targetDirPathToPasteTo);

            HugeFileTransfer.SINGLETON.requestForFile_fromRemoteToLocal(UUID_ForTransfer, deviceMacAddress, filePathToCopyFrom, targetDirPathToPasteTo, remoteDeviceName, remoteIP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes the same steps as pasteFromRemoteToLocal. The SD card target reaches HugeFileTransfer
     * only through targetDirPathToPasteTo.
     */
    void pasteFromRemoteToLocalSDCard(String deviceMacAddress, String filePathToCopyFrom, String targetDirPathToPasteTo, String remoteDeviceName, String remoteIP) {
        try {
            String UUID_ForTransfer = UUID.randomUUID().toString();

            System.out.println("Copying " + new File(filePathToCopyFrom).getName() + " to " + targetDirPathToPasteTo);

            HugeFileTransfer.SINGLETON.requestForFile_fromRemoteToLocal(UUID_ForTransfer, deviceMacAddress, filePathToCopyFrom, targetDirPathToPasteTo, remoteDeviceName, remoteIP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void pasteFromLocalToRemote(String deviceMacAddress, File sourceFileToPaste, String remoteDirPath, String remoteDeviceName) {
        try {
            // A path that does not exist is not a directory, so it takes the file branch.
            // Exceptions from either helper, such as an unresolvable host, end in the catch below.
            if (sourceFileToPaste.isDirectory()) {
                miLocalToRemotePasteActionForDir(deviceMacAddress, sourceFileToPaste, remoteDirPath);
            } else {
                miLocalToRemotePasteActionForFile(deviceMacAddress, sourceFileToPaste, remoteDirPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void miLocalToRemotePasteActionForFile(String deviceMACAddressToPasteTo, File fileToPaste, String targetDirPath) throws UnknownHostException {
        // The device entry is a list of strings read by Global index constants. A MAC address that
        // is not registered gives null.
        ArrayList<String> deviceInfo = MyDevices.SINGLETON.myDevicesMap.get(deviceMACAddressToPasteTo);

        // At least three entries are needed before the device name can be read for the message
        // that follows. A missing or shorter entry is reported without a name.
        if (deviceInfo == null || deviceInfo.size() < 3) {
            System.out.println("Could not paste " + fileToPaste + " to remote device");
            return;
        }

        String remoteDeviceName = deviceInfo.get(Global.DEVICE_NAME_INDEX);

        // Only an entry with exactly the full field count carries the IP, connection type and both
        // ports, which are read below by index.
        if (deviceInfo.size() != Global.userMapWithIPPortConnType_SIZE) {
            System.out.println("Could not paste " + fileToPaste + " to " + remoteDeviceName);
            return;
        }

        String UUID_ForTransferStr = UUID.randomUUID().toString();
        // Stays 0 for a missing file. It is used only for logging, and integer division rounds
        // down, so 1500 bytes logs as 1 KB.
        long updatedTextLen = 0L;
        if (fileToPaste.exists()) {
            updatedTextLen = fileToPaste.length();
        }

        // The lock is held under this transfer's UUID; nothing in this method releases it.
        WakeLockImpl.SINGLETON.setWakeLock(true, UUID_ForTransferStr);

        // A File without a parent, such as a bare relative name, gives null here. The resulting
        // NullPointerException lands in pasteFromLocalToRemote's catch.
        String sourceDirPathToPasteFrom = fileToPaste.getParentFile().getAbsolutePath();
        String sourceFileNameToPaste = fileToPaste.getName();

        Log.addLogEntryWithSysout("miLocalToRemotePasteActionForFile -> sourceDirPath: " + sourceDirPathToPasteFrom + " |sourceFileNameToPaste: " + sourceFileNameToPaste + "(" + (updatedTextLen / 1024) + " KB) |remoteDirPath: " + targetDirPath);
        String IP = deviceInfo.get(Global.IP_INDEX);
        String connType = deviceInfo.get(Global.CONNECTION_TYPE_INDEX);
        String beamMetaServerPort = deviceInfo.get(Global.BEAM_METASERVER_PORT_INDEX);
        String httpdCommunicationPort = deviceInfo.get(Global.HTTPD_COMMUNICATION_PORT_INDEX);

        // The type is compared case-insensitively, and any value other than Intranet or Internet
        // starts no transfer. The null argument is the zip path, which only folder pastes supply.
        if (connType.equalsIgnoreCase("Intranet")) {
            HugeFileTransfer.SINGLETON.putTCPToRemote(UUID_ForTransferStr, sourceDirPathToPasteFrom, sourceFileNameToPaste, targetDirPath, remoteDeviceName, "file", null, InetAddress.getByName(IP), beamMetaServerPort, httpdCommunicationPort, "insecure", "desktop");
        } else if (connType.equalsIgnoreCase("Internet")) {
            HugeFileTransfer.SINGLETON.putAWSToRemote(UUID_ForTransferStr, sourceDirPathToPasteFrom, sourceFileNameToPaste, targetDirPath, "file", null, "insecure", true, IP, remoteDeviceName, "desktop", deviceMACAddressToPasteTo);
        }
    }

    private void miLocalToRemotePasteActionForDir(String deviceMACAddressToPasteTo, File dirToPaste, String targetDirPathToPasteTo) throws UnknownHostException {
        ArrayList<String> deviceInfo = MyDevices.SINGLETON.myDevicesMap.get(deviceMACAddressToPasteTo);

        // A single check covers both a missing entry and a wrong field count, so no device name is
        // available for this message.
        if (deviceInfo == null || deviceInfo.size() != Global.userMapWithIPPortConnType_SIZE) {
            System.out.println("Could not paste " + dirToPaste + " to " + Global.MY_USERID);
            return;
        }

        String UUID_ForTransfer = UUID.randomUUID().toString();
        long updatedTextLen = 0L;
        String sourceFileFolderName = dirToPaste.getName();

        try {
            // A null temp dir ends the method before the wake lock is taken, so there is nothing
            // to release.
            String tempDirToSaveTempFile = Common.SINGLETON.createTempDirToSaveTempFile("ixdeno");
            if (tempDirToSaveTempFile == null) return;

            WakeLockImpl.SINGLETON.setWakeLock(true, UUID_ForTransfer);

            // The zip is named after the folder itself, with no extension added. For example,
            // /sdcard/Photos becomes <temp>/Photos.
            zipFilePath = tempDirToSaveTempFile + File.separator + sourceFileFolderName;

            Log.addLogEntryWithSysout("Preparing to transfer '" + dirToPaste.getAbsolutePath() + "' folder");

            Log.addLogEntryWithSysout("Creating Zip for: " + dirToPaste);
            // On failure the lock is released and the selected paths are cleared. The Throwable
            // catch below releases the lock but leaves the selection as it is.
            boolean status = ZipUtil.createZipForUpload(dirToPaste.getAbsolutePath(), zipFilePath);

            if (status) {
                Log.addLogEntryWithSysout("Done creating Zip for: " + dirToPaste);
            } else {
                Log.addLogEntryWithSysout("Creating Zip failed for: " + dirToPaste);
                WakeLockImpl.SINGLETON.setWakeLock(false, UUID_ForTransfer);
                ClearUtil.resetSelectedPaths();
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            WakeLockImpl.SINGLETON.setWakeLock(false, UUID_ForTransfer);
            return;
        }

        // The size after zipping is read only for the KB log line.
        File currentFile = new File(zipFilePath);
        if (currentFile.exists()) {
            updatedTextLen = currentFile.length();
        }

        String sourceFileFolderPath = dirToPaste.getParentFile().getAbsolutePath();

        Log.addLogEntryWithSysout("miLocalToRemotePasteActionForDir -> |" + Global.EXPLORER_ACTION + "|sourceDirPathToPasteFrom: " + sourceFileFolderPath + "|localFileName: " + sourceFileFolderName + "|remoteDirPath: " + targetDirPathToPasteTo);
        Log.addLogEntryWithSysout("miLocalToRemotePasteActionForDir -> length after zip is: " + (updatedTextLen / 1024) + " KB");

        String IP = deviceInfo.get(Global.IP_INDEX);
        String connType = deviceInfo.get(Global.CONNECTION_TYPE_INDEX);
        String beamMetaServerPort = deviceInfo.get(Global.BEAM_METASERVER_PORT_INDEX);
        String httpdCommunicationPort = deviceInfo.get(Global.HTTPD_COMMUNICATION_PORT_INDEX);
        String remoteDeviceName = deviceInfo.get(Global.DEVICE_NAME_INDEX);

        // Routing is the same as for a single file, but marked "folder" and carrying the zip path.
        // The selection reset afterwards runs whichever branch is taken, including none.
        if (connType.equalsIgnoreCase("Intranet")) {
            HugeFileTransfer.SINGLETON.putTCPToRemote(UUID_ForTransfer, sourceFileFolderPath, sourceFileFolderName, targetDirPathToPasteTo, remoteDeviceName, "folder", zipFilePath, InetAddress.getByName(IP), beamMetaServerPort, httpdCommunicationPort, "insecure", "desktop");
        } else if (connType.equalsIgnoreCase("Internet")) {
            HugeFileTransfer.SINGLETON.putAWSToRemote(UUID_ForTransfer, sourceFileFolderPath, sourceFileFolderName, targetDirPathToPasteTo, "folder", zipFilePath, "insecure", true, IP, remoteDeviceName, "desktop", deviceMACAddressToPasteTo);
        }
        ClearUtil.resetSelectedPaths();
    }
}
