/*
 * Drives the sender side of a transfer to a remote device. It records the receiver address, sends
 * the transfer metadata through MetadataCommunicator and polls the SendSession for the receiver's
 * acknowledgement. It then either ends the session for low space or asks the receiver to start
 * downloading. The metadata send is asynchronous, so the blocking poll is what keeps the download
 * request from going out before the acknowledgement. The exit paths set or clear the shared Global
 * flags TRANSFER_IN_PROGRESS_TO_REMOTE and LOW_MEMORY_AT_TARGET_DEVICE.
 */
package ixdeno.client.beam.transfer.tcp;

import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.log.Log;
import ixdeno.client.session.SendSession;
import ixdeno.client.session.SessionManager;
import ixdeno.client.utils.Global;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;

public class NanoHttpdSenderToRemote 
{

	/**
	 * Shared instance. The receiver address, port and isFileOrFolder are overwritten on every
	 * call; each call still sends to the address and port it was given.
	 */
	public static NanoHttpdSenderToRemote SINGLETON = new NanoHttpdSenderToRemote();
	private InetAddress receiver_InetAddress; 
	/**
	 * Holds 2006 only until the first call overwrites it with the parsed port.
	 */
	private int receiver_reqRespPort = 2006;
	
	public String copyFilePathWithFileName = "";
	public boolean lowSpaceOnTarget = false;
	
	public String isFileOrFolder;
	
	private NanoHttpdSenderToRemote()
	{
		
	}
	
	public void readInputFileSplitAndSend(String uuidStr, 
			String sourceDir, 
			String fileName, 
			String targetDirectory,
			long fileLength, String macAddress, String isFileOrFolder, String deviceName,
			InetAddress receiver_InetAddress, String receiver_ReqRespPort,
			String key, String secureOrInsecure, int noOfServersForTransfer, int noOfClientsForTransfer)
	{
		// Runs before the try block, so a non-numeric port throws NumberFormatException to the
		// caller instead of being printed.
		int receiver_reqRespPort = Integer.valueOf(receiver_ReqRespPort.trim());
		this.receiver_reqRespPort = receiver_reqRespPort;
		this.receiver_InetAddress = receiver_InetAddress;
		
		this.isFileOrFolder = isFileOrFolder;
		Log.addLogEntryWithSysout("NanoHttpdSenderToRemote -> readInputFileSplitAndSend(" + uuidStr + "): file: " + sourceDir +  File.separator + fileName
				+ " to: " + targetDirectory + ", receiver_InetAddress: " + receiver_InetAddress + ", receiver_reqRespPort: "+ receiver_reqRespPort + ", isFileOrFolder: " + isFileOrFolder);
		this.isFileOrFolder = isFileOrFolder;
		try
        {
            long dataSize = fileLength;
            // An empty file is finished at once, without sending metadata or contacting the
            // receiver at all.
            if(dataSize == 0)
            {
            	Global.TRANSFER_IN_PROGRESS_TO_REMOTE = false;
            	SessionManager.SINGLETON.transferSessionCompletedAtSender(uuidStr);
                return;
            }
            
			Log.addLogEntryWithSysout("NanoHttpdSenderToRemote - Start transferring " + isFileOrFolder + " (" 
					+ uuidStr + "|" 
					+ targetDirectory + "|"
					+ fileName + "|"
					+ dataSize + "|"
					+ noOfServersForTransfer + "|"
					+ noOfClientsForTransfer
					);
			
            // Returns immediately, because the send and any acknowledgement happen on an executor
            // thread.
            MetadataCommunicator.SINGLETON.sendMetadataToReceiver_Intranet(uuidStr, dataSize, 
            		noOfServersForTransfer, noOfClientsForTransfer, targetDirectory, 
            		fileName, isFileOrFolder, secureOrInsecure, receiver_reqRespPort, receiver_InetAddress);
            
            
            SendSession sendSession = SessionManager.SINGLETON.getSendSession(uuidStr);
            // Without a session there is no acknowledgement flag to poll, so the transfer is
            // marked as not in progress and the method stops.
            if(sendSession == null)
            {
            	System.out.println(new Date() + "\t sendSession is not found for: " + uuidStr);
            	Global.TRANSFER_IN_PROGRESS_TO_REMOTE = false;
            	Global.LOW_MEMORY_AT_TARGET_DEVICE = true;
            	return;
            }
            
            int counter = 0;
            // Waits at most about 30 seconds: after 30 successful one-second sleeps the counter
            // reaches 30 and the next pass gives up.
            while(sendSession.metaDataAckFromReceiver == false) 
            {
            	try 
            	{
            		// give up after 30 checks, one second apart
            		if(counter == 30) 
            		{
            			Global.TRANSFER_IN_PROGRESS_TO_REMOTE = false;
            			Log.addLogEntryWithSysout("NanoHttpdSenderToRemote -> Could not get the acknowledgement for meta data in time. Action aborted. Please try again...");
            			// A timeout and the low-space exit move on to the pending queue; the
            			// missing-session exit does not.
            			SessionManager.SINGLETON.checkAndTransferFromPendingQueue();
            			return;
            		}
            		Log.addLogEntryWithSysout("NanoHttpdSenderToRemote -> Please wait while we are checking for the file meta data acknowledgement from receiver"); 
            		Thread.sleep(1000);
            		// Not reached when sleep is interrupted, so each interruption adds one more
            		// pass before the timeout.
            		counter++;
            	} catch (InterruptedException e) 
            	{
            		e.printStackTrace();
            	}
                
            }
            
            // Read only after the acknowledgement arrived, so it reflects the receiver's reported
            // space for this uuid.
            if(sendSession.lowSpaceOnTarget)
            {
            	Global.LOW_MEMORY_AT_TARGET_DEVICE = true;
            	FileTransferImpl.SINGLETON.updateTransferStatusDevice(targetDirectory, fileName, "Failed to transfer " + fileName);
            	// Clears TRANSFER_IN_PROGRESS_TO_REMOTE, releases the wake lock and starts the next
            	// queued transfer.
            	SessionManager.SINGLETON.transferSessionCompletedAtSender(uuidStr);
            	return;
            }
            
            // Reached only after an acknowledgement that did not report low space.
            MetadataCommunicator.SINGLETON.requestReceiverToDownloadTheFileHTTPD(uuidStr, receiver_reqRespPort, receiver_InetAddress);
            
        } 
		catch (Exception e1) 
		{
			// Exceptions are printed here and the Global flags are left as they were.
			e1.printStackTrace();
		}
	}
}
