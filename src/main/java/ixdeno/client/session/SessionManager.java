/*
 * Keeps the live send and receive sessions of this client in two maps keyed by transfer uuid and
 * routes calls from the transfer layers to the matching session. Send entry points build a
 * SendSession and size the data; the TCP path also picks how many servers and clients to use
 * before the session starts sending. Receive setup fills a ReceiveSession with paths, sizes and
 * buffer counts. A background task drops sessions whose status reaches 2. TCP sends run one at a
 * time: the Global in-progress flag and TransferQueue, both guarded by the TransferQueue class
 * lock, hold later sends until transferSessionCompletedAtSender starts the next queued one.
 */
package ixdeno.client.session;

import android.app.Activity;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import ixdeno.client.LaunchActivity;
import ixdeno.client.beam.transfer.TransferQueue;
import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.utils.FileExplorerActivityUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Live sessions of sender and receiver grouped by uuid, provides interface to callers of Beam/AWS */
public class SessionManager {
	/**
	 * Created eagerly; building it also schedules the cleanup task in the constructor.
	 */
	public static SessionManager SINGLETON = new SessionManager();
	/**
	 * Hashtable methods are synchronized, so the cleanup thread and caller threads can each read
	 * and write these maps one operation at a time; a later put with the same uuid replaces the
	 * earlier session.
	 */
	private Hashtable<String, SendSession> SEND_SESSION_MAP = new Hashtable<String, SendSession>();
  private Hashtable<String, ReceiveSession> RECEIVE_SESSION_MAP = new Hashtable<String, ReceiveSession>();

  /**
   * Both values are in seconds, as passed to scheduleAtFixedRate with TimeUnit.SECONDS.
   */
  private int INITIAL_DELAY_FOR_CLEANUP_THREAD = 5;
  private int TIME_GAP_FOR_CLEANUP_THREAD = 60;
	/**
	 * A single thread, so cleanup runs never overlap one another.
	 */
	private final ScheduledExecutorService sessionCleanupExecutorService = Executors.newScheduledThreadPool(1);

	/**
	 * Shared working values rewritten by calculateServersAndClients on each TCP send and then
	 * copied into that session; between calls they hold the last computed counts, not these
	 * defaults.
	 */
	private int noOfServers = 4; // No. of servers required to send to remote
  private int noOfClients = 6; // No. of clients required to fetch in parallel from remote

	private SessionManager() {
    
		// Sessions are removed only once transferStatus is 2 (completed); any other status keeps
		// them in the map.
		Runnable sesionCleanupRunnable = new Runnable() {
			public void run() {
				/** Iterate over the send session hash map and remove the sessions which are completed */
        
				for (String uuidStr : new ArrayList<String>(SEND_SESSION_MAP.keySet())) {
  				SendSession sendSession = SEND_SESSION_MAP.get(uuidStr);
					if (sendSession != null && sendSession.transferStatus == 2) {
						// The entry is removed before cleanup() runs, so lookups by this uuid fail
						// from this point on.
						SEND_SESSION_MAP.remove(uuidStr);
            sendSession.cleanup();
					}
				}

				/** Iterate over the receive session hash map and remove the sessions which are completed */
        
				for (String uuidStr : new ArrayList<String>(RECEIVE_SESSION_MAP.keySet())) {
					ReceiveSession receiveSession = RECEIVE_SESSION_MAP.get(uuidStr);
					if (receiveSession != null && receiveSession.transferStatus == 2) {
						RECEIVE_SESSION_MAP.remove(uuidStr);
            receiveSession.cleanup();
					}
				}
			}
		};

		// First run 5 seconds after construction, then every 60 seconds; an exception escaping a
		// run suppresses all later runs.
		sessionCleanupExecutorService.scheduleAtFixedRate(sesionCleanupRunnable, INITIAL_DELAY_FOR_CLEANUP_THREAD, TIME_GAP_FOR_CLEANUP_THREAD, TimeUnit.SECONDS);
	}


	/** Start upload of 'file' or 'folder' to the remote device and download in target device using TCP protocol */
	public void initializeAndSendTCPToRemote(String uuidStr, String sourceDirPathToCopyFrom, String copyFileFolderName, String targetDirPathToPasteTo, String remoteDeviceName, String isFileOrFolder, String finalZipFilePath, InetAddress remoteInetAddress, String remoteReqResPort, String remoteHttpdCommunicationPort, String secureOrInsecure, String remoteDeviceType) {
    // The session goes into the map before its fields are set and before sending starts, so
    // acknowledgements arriving during the send can find it by uuid.
    SendSession sendSession = new SendSession();
    SEND_SESSION_MAP.put(uuidStr, sendSession);
    sendSession.uuidStr = uuidStr;
    sendSession.isFileOrFolder = isFileOrFolder;
    sendSession.sourceDirPathToCopyFrom = sourceDirPathToCopyFrom;
    sendSession.copyFileFolderName = copyFileFolderName;
    sendSession.targetDirPathToPasteTo = targetDirPathToPasteTo;
    sendSession.remoteDeviceType = remoteDeviceType;
    sendSession.remoteDeviceName = remoteDeviceName;
    sendSession.secureOrInsecure = secureOrInsecure;
    sendSession.finalZipFilePath = finalZipFilePath;
    sendSession.remoteInetAddress = remoteInetAddress;
    sendSession.remoteReqResPort = remoteReqResPort;
    sendSession.remoteHttpdCommunicationPort = remoteHttpdCommunicationPort;

    // For a folder the size comes from the zip at finalZipFilePath, so that zip must already exist
    // when this is called.
    long dataSize = getFileFolderSize(isFileOrFolder, sourceDirPathToCopyFrom, copyFileFolderName, finalZipFilePath);
    // Must run before the counts are copied below, because it rewrites the shared noOfServers and
    // noOfClients fields.
    calculateServersAndClients(dataSize);
    sendSession.noOfServers = noOfServers;
    sendSession.noOfClients = noOfClients;

    sendSession.dataSize = dataSize;
    sendSession.dataSizeStr = Util.humanReadableByteCount(dataSize, false);
    // Either starts the send at once or, when another TCP transfer holds the in-progress flag,
    // queues this session for checkAndTransferFromPendingQueue.
    sendSession.initializeAndSendTCPToRemote();
	}

	/** Start upload of 'file' or 'folder' to the AWS S3 and download in target user/device folder */
	public void initializeAndSendAWS(String uuidStr, String sourceDirPathToCopyFrom, String copyFileFolderName, String targetDirPathToPasteTo, String isFileOrFolder, String finalZipFilePath, String secureOrInsecure, boolean isUserOnline, String remoteHostName, String remoteDeviceName, String remoteDeviceType, String remoteMacAddress) {
    // No server/client calculation on this path, so the session's counts stay at the int default
    // of 0.
    SendSession sendSession = new SendSession();
    SEND_SESSION_MAP.put(uuidStr, sendSession);
    sendSession.uuidStr = uuidStr;
    sendSession.isFileOrFolder = isFileOrFolder;
    sendSession.sourceDirPathToCopyFrom = sourceDirPathToCopyFrom;
    sendSession.copyFileFolderName = copyFileFolderName;
    sendSession.targetDirPathToPasteTo = targetDirPathToPasteTo;
    sendSession.isUserOnline = isUserOnline;
    sendSession.remoteHostName = remoteHostName;
    sendSession.remoteDeviceName = remoteDeviceName;
    sendSession.remoteDeviceType = remoteDeviceType;
    sendSession.remoteMacAddress = remoteMacAddress;
    sendSession.secureOrInsecure = secureOrInsecure;
    sendSession.finalZipFilePath = finalZipFilePath;
    long dataSize = getFileFolderSize(isFileOrFolder, sourceDirPathToCopyFrom, copyFileFolderName, finalZipFilePath);
    sendSession.dataSize = dataSize;
    sendSession.dataSizeStr = Util.humanReadableByteCount(dataSize, false);
    sendSession.initializeAndSendAWS();
  }
  

  /** Returns size of file or zip file - 'isFileOrFolder'-file|folder, dataSize-in bytes */
  private long getFileFolderSize(String isFileOrFolder, String sourceDirPathToCopyFrom, String copyFileFolderName, String finalZipFilePath) {
    String sourceFileName;
    // Any value other than "file", ignoring case, is handled as a folder.
    if (isFileOrFolder.equalsIgnoreCase("file")) {
      sourceFileName = sourceDirPathToCopyFrom + File.separator + copyFileFolderName;
    }
    else {
      sourceFileName = finalZipFilePath;
    }
    File dataFile = new File(sourceFileName);
    // File.length returns 0 when the path does not exist, so a wrong path yields a size of 0
    // rather than an error.
    return dataFile.length();
  }
  
  /** Calculate servers/clients based on file data size */
  private void calculateServersAndClients(long dataSize) {
    
    // Restores 4 servers and 6 clients so each call starts from the same base rather than from the
    // previous transfer's counts.
    resetServerClients();
    
    // Data up to one direct-transfer unit goes as a single piece with one server and one client.
    if (dataSize <= Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE) {
      noOfServers = 1;
      noOfClients = 1;
      return;
    }
  
    // Worked example with U as the direct-transfer size: 3.5U gives 4 partitions and 4 over 6
    // clients gives 1 server; 30U gives 30 partitions, capped to 24 below, and 24 over 6 gives 4
    // servers.
    int partitions = calculateTotalPartitions(dataSize);

    // With 6 clients this cap keeps the server count at most 4.
    if (partitions > 24) {
      partitions = 24;
    }

    if (partitions == 0) {
      noOfServers = 0;
      noOfClients = 0;
      return;
    }

    // noOfClients stays at 6 from the reset; only the server count varies here.
    int servers = calculateTransferServers(partitions);
    noOfServers = servers;
  }
  

  /** Calculate total file parts based on the data size */
  private int calculateTotalPartitions(long dataSize) {
    // Ceiling division: whole units plus one for any leftover, e.g. 2U plus one byte gives 3
    // partitions.
    int quotient = (int)(dataSize / Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE);
    int remainder = (int)(dataSize % Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE);
    if (remainder > 0) {
      quotient++;
    }
    return quotient;
  }


  /** Calculate no. of servers used for parallel data transfer */
  private int calculateTransferServers(int partitions) {
    // Ceiling of partitions over clients, e.g. 13 partitions with 6 clients gives 2 remainder 1,
    // so 3 servers.
    int quotient = partitions / noOfClients;
    int remainder = partitions % noOfClients;

    if (remainder > 0) {
      quotient++;
    }
    return quotient;
  }

  private void resetServerClients() {
    noOfServers = 4;
    noOfClients = 6;
  }
  

	/** Marks the AWS upload of the given uuid as completed */
	public void awsUploadCompletedAcknowledgement(String uuidStr) {
		// A missing session or a failure inside it is logged and not passed back to the caller.
		try {
			getSendSession(uuidStr).awsUploadCompletedAcknowledgement();
		}
		catch (Exception e) {
			Log.logExceptionWithSysout(e);
		}
	}

	/** Clean up temp folder from S3 and remove all object keys using uuid */
	public void deleteS3ObjectsForUUID(String uuidStr, String isFileOrFolder) {
		try {
			// For a folder the session also deletes the local zip recorded by its upload, then
			// lists and deletes every S3 key under the uuid prefix.
			getSendSession(uuidStr).deleteS3ObjectsForUUID(uuidStr, isFileOrFolder);
		}
		catch (Exception e) {
			Log.logExceptionWithSysout(e);
		}
	}

	/** Returns send session for given UUID string, throws exception if not present */
	public SendSession getSendSession(String uuidStr) throws Exception {
		SendSession sendSession = SEND_SESSION_MAP.get(uuidStr);
		if (sendSession != null) {
			return sendSession;
		}
		else {
			throw new Exception("SendSession not found for " + uuidStr);
		}
	}

	/** Logs the merge result and deletes object keys from S3 */
	public void addFileOrFolderNodeToRemoteTreeAWS(String uuidStr, boolean isMergeSuccess, String targetUser) {
		try {
			// The session runs the S3 deletion whether or not the merge succeeded; exceptions here
			// are only printed.
			getSendSession(uuidStr).addFileOrFolderNodeToRemoteTreeAWS(isMergeSuccess, targetUser);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Setup receive session for new 'file' or 'folder' - 'uuidStr', 'targetDocUriOrEmptyString', 'macAddress', 'targetDirPathToPasteTo', 'fileFolderName', 'dataSize'-in bytes, 'numberOfBufferSets', 'isFileOrFolder'-file|folder, 'secureOrInsecure', 'isUserOnline' */
	public void setupReceiveSessionAWS(String uuidStr, String targetDocUriOrEmptyString, String macAddress, String targetDirPathToPasteTo, String fileFolderName, long dataSize, int numberOfBufferSets, String isFileOrFolder, String secureOrInsecure, boolean isUserOnline) {
    // Reuses an existing session for the uuid, so repeated setup for one transfer updates the same
    // object; fields not set below keep their earlier values.
    ReceiveSession receiveSession = RECEIVE_SESSION_MAP.get(uuidStr);
    if (receiveSession == null) {
      receiveSession = new ReceiveSession();
      RECEIVE_SESSION_MAP.put(uuidStr, receiveSession);
    }
    receiveSession.macAddress = macAddress;
    receiveSession.uuidStr = uuidStr;
    receiveSession.numberOfBufferSets = numberOfBufferSets;
    // The regex matches one backslash, turning backslash separators into File.separator, e.g. a\b
    // becomes a/b where the separator is a slash.
    targetDirPathToPasteTo = targetDirPathToPasteTo.replaceAll("\\\\", File.separator);
    Log.addLogEntryWithSysout("AWS -> Start receiving " + isFileOrFolder + " (" + uuidStr + "|" + targetDirPathToPasteTo + "|" + fileFolderName + "|" + dataSize + "|" + numberOfBufferSets + "|" + secureOrInsecure + ")");
    // Online users receive under the given target directory; otherwise the data goes under
    // VIRTUAL_STORAGE in a folder named by the mac address, and the session's
    // targetDirPathToPasteTo is left unset.
    if (isUserOnline) {
      receiveSession.targetDirPathToPasteTo = targetDirPathToPasteTo;
      receiveSession.pastedFileFolderNameWithPath = targetDirPathToPasteTo + File.separator + fileFolderName;
    }
    else {
      receiveSession.pastedFileFolderNameWithPath = Common.SINGLETON.VIRTUAL_STORAGE + File.separator + macAddress + File.separator + fileFolderName;
    }

    // Copy backend data directly to the target Uri
    if (targetDocUriOrEmptyString != null && !targetDocUriOrEmptyString.equalsIgnoreCase("NA")) {
      String pastedFileFolderName = receiveSession.pastedFileFolderNameWithPath;
      Activity launchActivity = LaunchActivity.getActivity();
      File file = null;
      // A folder arrives as a zip, so its lookup uses the name plus ".zip".
      if (isFileOrFolder.equalsIgnoreCase("folder")) {
        file = new File(pastedFileFolderName + ".zip");
      }
      else {
        file = new File(pastedFileFolderName);
      }
      DocumentFile pickedDir = FileExplorerActivityUtil.getDocumentFileForTarget(Uri.parse(targetDocUriOrEmptyString), file, launchActivity, false, true);
      if (pickedDir != null) {
        receiveSession.targetDocumentUri = pickedDir.getUri();
      }
    }

    receiveSession.fileFolderName = fileFolderName;
    receiveSession.isFileOrFolder = isFileOrFolder;
    receiveSession.dataSize = dataSize;
    receiveSession.secureOrInsecure = secureOrInsecure;
    receiveSession.isUserOnline = isUserOnline;
    
    // Called last so the receive starts with every field above already set.
    receiveSession.initializeForAwsReceive();
  }


	/** Add download status node to tree if file, else download the parts and merge and add */
	public boolean receivedUploadCompletedToAWS(String uuidStr) {
		try {
			// Whatever the session does, this method returns false.
			getReceiveSession(uuidStr).receivedUploadCompletedToAWS();
		}
    catch (Exception e) {
			Log.logExceptionWithSysout(e);
		}
    return false;
	}

	/** Returns receive session for given UUID string, throws exception if not present */
	public ReceiveSession getReceiveSession(String uuidStr) throws Exception {
		ReceiveSession receiveSession = RECEIVE_SESSION_MAP.get(uuidStr);
		if (receiveSession != null) {
			return receiveSession;
		}
		else {
			throw new Exception("ReceiveSession not found for " + uuidStr);
		}
	}
  
  /** Setup receive session for new 'file' or 'folder' (Intranet) - 'uuidStr', 'isFileOrFolder'-file|folder, 'targetDirPathToPasteTo', 'fileFolderName', 'dataSize'-in bytes, 'noOfServers', 'noOfClients' */
	void setupReceiveSessionIxdenoIt_Intranet(String uuidStr, String targetDirPathToPasteTo, String fileFolderName, String isFileOrFolder, long dataSize, int noOfServers, int noOfClients) {
    Log.addLogEntryWithSysout("Intranet -> Start receiving " + isFileOrFolder + " (" + uuidStr + "|" + targetDirPathToPasteTo + "|" + fileFolderName + "|" + dataSize + ")");
		// Unlike the other setup methods, this always creates a new session, replacing any one
		// stored under the uuid, and sets no buffer size or buffer-set count.
		ReceiveSession receiveSession = new ReceiveSession();
    RECEIVE_SESSION_MAP.put(uuidStr, receiveSession);
    receiveSession.uuidStr = uuidStr;
    receiveSession.pastedFileFolderNameWithPath = targetDirPathToPasteTo + File.separator + fileFolderName;
    receiveSession.targetDirPathToPasteTo = targetDirPathToPasteTo;
    receiveSession.fileFolderName = fileFolderName;
    receiveSession.isFileOrFolder = isFileOrFolder;
    receiveSession.dataSize = dataSize;
    receiveSession.noOfServers = noOfServers;
    receiveSession.noOfClients = noOfClients;
	}
    
  /** Setup receive session for new 'file' or 'folder' (BeamIt) - 'senderDeviceName', 'macAddress', 'uuidStr', 'targetDocUriOrEmptyString', 'targetDirPathToPasteTo', 'fileFolderName', 'isFileOrFolder'-file|folder, 'dataSize'-in bytes, 'noOfServers', 'noOfClients' */
  public void setupReceiveSessionForBeam_Intranet(String senderDeviceName, String macAddress, String uuidStr, String targetDocUriOrEmptyString, String targetDirPathToPasteTo, String fileFolderName, String isFileOrFolder, long dataSize, int noOfServers, int noOfClients) {
    Log.addLogEntryWithSysout("Intranet -> Start receiving " + isFileOrFolder + " (" + uuidStr + "|" + fileFolderName + "|" + dataSize + "|" + targetDocUriOrEmptyString + ")");
    // Reuses an existing session for the uuid, as the AWS setup does, so earlier fields not set
    // below survive.
    ReceiveSession receiveSession = RECEIVE_SESSION_MAP.get(uuidStr);
    if (receiveSession == null) {
      receiveSession = new ReceiveSession();
      RECEIVE_SESSION_MAP.put(uuidStr, receiveSession);
    }
    receiveSession.uuidStr = uuidStr;
    receiveSession.macAddress = macAddress;
    receiveSession.senderDeviceName = senderDeviceName;
    receiveSession.pastedFileFolderNameWithPath = targetDirPathToPasteTo + File.separator + fileFolderName;
    receiveSession.targetDirPathToPasteTo = targetDirPathToPasteTo;
    receiveSession.fileFolderName = fileFolderName;
    receiveSession.isFileOrFolder = isFileOrFolder;
    receiveSession.dataSize = dataSize;
    receiveSession.noOfServers = noOfServers;
    receiveSession.noOfClients = noOfClients;
    // Data above the cut-off uses the 10MB-named buffer; data at or below it uses the 5MB-named
    // one.
    if (dataSize > Global.CUT_OFF_FILE_SIZE_FOR_5MB_BUFFER_SIZE) { // Larger data uses the bigger buffer
      receiveSession.bufferSize = Global.BUFFER_SIZE_FOR_10MB;
      // The set count is the data size over the buffer size rounded up, e.g. two and a half
      // buffers of data gives 3 sets.
      receiveSession.numberOfBufferSets = getNoOfBuffersets(dataSize, Global.BUFFER_SIZE_FOR_10MB);
    }
    else {
      receiveSession.bufferSize = Global.BUFFER_SIZE_FOR_5MB;
      receiveSession.numberOfBufferSets = getNoOfBuffersets(dataSize, Global.BUFFER_SIZE_FOR_5MB);
    }

    // Copy backend data directly to the target Uri
    if (targetDocUriOrEmptyString != null && !targetDocUriOrEmptyString.equalsIgnoreCase("NA")) {
      String pastedFileFolderName = receiveSession.pastedFileFolderNameWithPath;
      Activity launchActivity = LaunchActivity.getActivity();
      File file = null;
      if (isFileOrFolder.equalsIgnoreCase("folder")) {
        file = new File(pastedFileFolderName + ".zip");
      }
      else {
        file = new File(pastedFileFolderName);
      }
      DocumentFile pickedDir = FileExplorerActivityUtil.getDocumentFileForTarget(Uri.parse(targetDocUriOrEmptyString), file, launchActivity, false, true);
      if (pickedDir != null) {
        receiveSession.targetDocumentUri = pickedDir.getUri();
      }
    }
  }

  private int getNoOfBuffersets(long fileSize, long bufferSize) {
    // Ceiling division; zero bytes gives zero sets, and a bufferSize of 0 makes the division throw
    // ArithmeticException.
    int quotient = (int)(fileSize / bufferSize);
		int remainder = (int)(fileSize % bufferSize);
		if (remainder > 0) {
      quotient ++;
    }
    return quotient;
  }


	/** Merge all files into single file */
	public boolean receivedTransferCompleted_Merge_Intranet(String uuidStr) {
    try {
      // Returns the session's merge result, or false when the session is missing or throws.
      return getReceiveSession(uuidStr).receivedTransferCompleted_Merge_Intranet();
    }
    catch (Exception e) {
      Log.logExceptionWithSysout(e);
    }
    return false;
	}

  
  /** Meta Data Acknowledgement received - 'UUID', 'lowSpaceOnTarget' */
	public void receivedAcknowldgementForMetadata_Intranet(String uuidStr, boolean lowSpaceOnTarget) {
    try {
      // This path only logs; lowSpaceOnTarget is not stored, unlike the ToRemote variant, which
      // records it and sets metaDataAckFromReceiver.
      getSendSession(uuidStr).receivedAcknowldgementForMetadata_Intranet(uuidStr, lowSpaceOnTarget);
    }
    catch (Exception e) {
			Log.logExceptionWithSysout(e);
		}
	}
  

  /** Meta Data Acknowledgement received - 'UUID', 'lowSpaceOnTarget' */
	public void receivedAcknowldgementForMetadataToRemote(String uuidStr, boolean lowSpaceOnTarget) {
    try {
      getSendSession(uuidStr).receivedAcknowledgementForMetadataToRemote(uuidStr, lowSpaceOnTarget);
    }
    catch (Exception e) {
			e.printStackTrace();
		}
	}
  
  
  /** Updates the completed transfer status - 'uuid' */
	public void transferSessionCompletedAtSender(String uuidStr) {
    try {
      // transferSessionCompleted sets status 2, clears the in-progress flag and releases the wake
      // lock before the queue is checked, so the next queued send can take the flag; a missing
      // session throws here and skips the queue check.
      getSendSession(uuidStr).transferSessionCompleted();
      checkAndTransferFromPendingQueue();
    }
    catch (Exception e) {
			e.printStackTrace();
		}
  }


  /** Retrieve and remove the pending transfer from queue and start transfer TCP transfer to remote */
  public void checkAndTransferFromPendingQueue() {
    SendSession sendSession;
    // Same lock as SendSession.initializeAndSendTCPToRemote, so checking the queue, taking one
    // session and setting the flag happen as one step against a new send arriving at the same
    // time.
    synchronized (TransferQueue.class) {
      Queue<SendSession> pendingTransfers = TransferQueue.getPendingTransfersFromQueue();
      if (pendingTransfers == null || pendingTransfers.size() == 0) {
        return;
      }
      sendSession = TransferQueue.retrieveAndRemoveTransferFromQueue();
      // Set while still holding the lock so a send arriving after release is queued instead of
      // starting alongside this one.
      Global.TRANSFER_IN_PROGRESS_TO_REMOTE = true;
    }
    System.out.println(new Date() + "\t Start transferring from queue: " + sendSession.uuidStr);
    // Runs outside the lock so other callers can queue meanwhile, and calls the send directly,
    // skipping the flag check in initializeAndSendTCPToRemote.
    sendSession.readInputFileSplitAndSendTCPToRemote();
  }
}
