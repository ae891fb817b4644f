package ixdeno.client.session;

import ixdeno.client.beam.transfer.TransferQueue;
import ixdeno.client.beam.transfer.aws.AwsUpload;
import ixdeno.client.beam.transfer.tcp.NanoHttpdSenderToRemote;
import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.utils.Global;
import ixdeno.client.wakelock.WakeLockImpl;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;

public class SendSession extends TransferSession {
  private AwsUpload awsUpload = null;
  public String isFileOrFolder = "";
  public String sourceDirPathToCopyFrom = "";
  public String copyFileFolderName = "";
  public String targetDirPathToPasteTo = "";
  public int totalFilesCnt;
  public int currentFileCnt;
  public long dataSize; // Size of data to be sent in bytes
  public int noOfServers; // No. of servers required to transfer the file
  public int noOfClients; // No. of clients required to transfer the file
  String remoteDeviceType = ""; // Remote device type
  InetAddress remoteInetAddress; // INet address of remote device
  String remoteReqResPort; // request-response port of the remote device
  String remoteHttpdCommunicationPort; // Port used for communication by httpd server in remote device
  String dataSizeStr;
  String remoteHostName = ""; // Hostname of the remote device
  public String remoteDeviceName = ""; // Device name of the remote device
  boolean isUserOnline = false; // Whether the destination user is online
  String remoteMacAddress = ""; // Mac address of the remote user
  public String finalZipFilePath = ""; // Zip file path from where to copy to target location
  public String secureOrInsecure = ""; // Specifies secure or insecure transfer
  public boolean metaDataAckFromReceiver = false;
  public boolean lowSpaceOnTarget = true;


  void initializeAndSendAWS() {
    readInputFileSplitAndUploadAWS();
  }


  void initializeAndSendTCPToRemote() {
    synchronized (TransferQueue.class) {
      if (Global.TRANSFER_IN_PROGRESS_TO_REMOTE) {
        System.out.println(new Date() + "\t Transfer already in progress. Adding to queue: " + copyFileFolderName + "(" + uuidStr + ")");
        TransferQueue.addTransferToQueue(this);
        return;
      }
      Global.TRANSFER_IN_PROGRESS_TO_REMOTE = true;
    }
    System.out.println(new Date() + "\t Transfer not in progress. Start transferring: " + copyFileFolderName + "(" + uuidStr + ")");
    readInputFileSplitAndSendTCPToRemote();
  }

  /** Reads the input file, splits and sends to destination client, calls transfer to remote wrapper methods in server */
  void readInputFileSplitAndSendTCPToRemote() {    
    if (isFileOrFolder.equalsIgnoreCase("file")) {
      NanoHttpdSenderToRemote.SINGLETON.readInputFileSplitAndSend(uuidStr, sourceDirPathToCopyFrom, copyFileFolderName, targetDirPathToPasteTo, dataSize, remoteDeviceName, isFileOrFolder, null, remoteInetAddress, remoteReqResPort, remoteHttpdCommunicationPort, secureOrInsecure, noOfServers, noOfClients);
    }
    else {
      NanoHttpdSenderToRemote.SINGLETON.readInputFileSplitAndSend(uuidStr, sourceDirPathToCopyFrom, copyFileFolderName, targetDirPathToPasteTo, dataSize, remoteDeviceName, isFileOrFolder, finalZipFilePath, remoteInetAddress, remoteReqResPort, remoteHttpdCommunicationPort, secureOrInsecure, noOfServers, noOfClients);
    }
  }
  
  /** Reads the input file, splits and sends to aws cloud, calls transfer to remote wrapper methods in aws */
  private void readInputFileSplitAndUploadAWS() {
    awsUpload = new AwsUpload();
    if (isFileOrFolder.equalsIgnoreCase("file")) {
      awsUpload.readInputFileSplitAndUpload(uuidStr, sourceDirPathToCopyFrom, copyFileFolderName, targetDirPathToPasteTo, isFileOrFolder, null, secureOrInsecure, isUserOnline, remoteHostName, remoteDeviceName, remoteMacAddress);
    }
    else {
      awsUpload.readInputFileSplitAndUpload(uuidStr, sourceDirPathToCopyFrom, copyFileFolderName, targetDirPathToPasteTo, isFileOrFolder, finalZipFilePath, secureOrInsecure, isUserOnline, remoteHostName, remoteDeviceName, remoteMacAddress);
    }
  }

  /** Clean up temp folder from S3 in case of Folder and remove all object keys using uuid */
  void deleteS3ObjectsForUUID(String uuidStr, String isFileOrFolder) {
    if (isFileOrFolder.equalsIgnoreCase("folder")) {
      File tempFile = new File(awsUpload.finalZipFilePathlocal);
      tempFile.delete();
    }
    AmazonS3 s3Client = new AmazonS3Client(Common.SINGLETON.credentialsProvider);
    ObjectListing objectListing = s3Client.listObjects(Common.SINGLETON.BUCKET_NAME, uuidStr);
    for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
      s3Client.deleteObject(Common.SINGLETON.BUCKET_NAME, objectSummary.getKey());
    }
  }

  void awsUploadCompletedAcknowledgement() {
    awsUpload.awsUploadCompletedACK = true;
    transferStatus = 2; // completed
  }
  
  /** Logs the merge result on the remote side and deletes the uploaded objects from S3 */
  void addFileOrFolderNodeToRemoteTreeAWS(boolean isMergeSuccess, String targetUser) {
  	try {
      if (isMergeSuccess) {
    		Log.addLogEntryWithSysout("Successfully copied '" + isFileOrFolder + "' to target user: " + targetUser + "(" + uuidStr + ")");
      }
      else {
  			Log.addLogEntryWithSysout("Failed to merge on remote side, deleting temp folder from S3 " + uuidStr + "|" + isFileOrFolder);
  		}
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        deleteS3ObjectsForUUID(uuidStr, isFileOrFolder);
      }
  	  catch (Exception ex) {
        Log.logExceptionWithSysout(ex);
      }
    }
  }
  
  void receivedAcknowldgementForMetadata_Intranet(String uuid, boolean lowSpaceOnTarget) {
    Log.addLogEntryWithSysout("Successfully received the meta data acknowledgement for: " + uuid);
  }

  /** Meta Data Acknowledgement received - 'UUID', 'lowSpaceOnTarget' */
  void receivedAcknowledgementForMetadataToRemote(String uuid, boolean lowSpaceOnTarget) {
    Log.addLogEntryWithSysout("Successfully received the meta data acknowledgement for: " + uuid);
    metaDataAckFromReceiver = true;
    this.lowSpaceOnTarget = lowSpaceOnTarget;
  }


  /** Marks the transfer as completed and releases the wake lock */
  void transferSessionCompleted() {
    transferStatus = 2; // completed
    Global.TRANSFER_IN_PROGRESS_TO_REMOTE = false;
    WakeLockImpl.SINGLETON.setWakeLock(false, uuidStr);
  }


}
