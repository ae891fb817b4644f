/*
 * Receives one file transfer by handing its session id to a download task and then reacting to
 * that task's callbacks. The constructor starts a DownloadProcess on a private single-thread
 * executor and shuts that executor down at once, so the task still runs but no further work is
 * accepted. Progress callbacks look up the receive session to update the receiver-side percentage
 * display. A failed download rewrites the local status text and sends a padded failure message to
 * the sender over TCP, while a completed one hands off to the chunk merge and acknowledgement
 * step.
 */
package ixdeno.client.http;

import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.handler.IntranetMessageHandlerAction;
import ixdeno.client.log.Log;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.session.ReceiveSession;
import ixdeno.client.session.SessionManager;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManagerHttpd implements TransferProgressListener {

    private final ExecutorService executorService = Executors.newFixedThreadPool(1);

    public DownloadManagerHttpd(String uuidStr) {
        DownloadProcess download = new DownloadProcess(uuidStr, this);
        executorService.submit(download);
        executorService.shutdown();
    }

    @Override
    public void transferStatusUpdate(String uuidStr, int val) {
        try {
            ReceiveSession receiveSession = SessionManager.SINGLETON.getReceiveSession(uuidStr);
            String fileFolderName = receiveSession.fileFolderName;
            long dataSize = receiveSession.dataSize;
            // "receiver" marks this side of the transfer; val is the whole-number percent computed
            // by DownloadProcess.
            FileTransferImpl.SINGLETON.updatePercentageTransferredDevice("receiver", fileFolderName, dataSize, val);
        } catch (Exception e) {
            e.printStackTrace();
            Log.logException(e);
        }
    }

    @Override
    public void transferStarted(String uuidStr) {
        Log.addLogEntryWithSysout("DownloadManagerHttpd -> transferStarted: " + uuidStr );
    }

    @Override
    public void transferError(DownloadProcess download) {
        try {
            Log.addLogEntryWithSysout("DownloadManagerHttpd -> transferError: " + download.uuidStr );

            ReceiveSession receiveSession = SessionManager.SINGLETON.getReceiveSession(download.uuidStr);
            String targetDirPathToPasteTo = receiveSession.targetDirPathToPasteTo;
            String fileFolderName = receiveSession.fileFolderName;
            // The local status is replaced with this failure text before the sender is told, so
            // the receiver's view updates even if the TCP message cannot be delivered.
            String originalValue = "Failed to transfer " + fileFolderName + " (" + Util.humanReadableByteCount(receiveSession.dataSize, false) + ")";

            FileTransferImpl.SINGLETON.updateTransferStatusLocal(targetDirPathToPasteTo, fileFolderName, originalValue);

            // The sender is reached at the download's IP and meta server port, not at its httpd
            // port.
            sendDownloadFailedStatusToSender(download.uuidStr, download.ipAddress, download.beamMetaServerPort);
        } catch (Exception e) {
            e.printStackTrace();
            Log.logException(e);
        }
    }

    @Override
    public void transferCompleted(final DownloadProcess download) {
        // Merge the downloaded chunks and send back confirmation to the source device.
        Log.addLogEntryWithSysout("DownloadManagerHttpd -> transferCompleted: " + download.uuidStr );
        // Runs on DownloadProcess's update thread, after every buffer set has been written to its
        // temp file.
        IntranetMessageHandlerAction.SINGLETON.mergeFileDataReceivedInChunksAndAcknowledge(download.uuidStr, download.ipAddress, download.beamMetaServerPort);
    }

    /**
     * Queues the network send on Global.executor so the calling update thread returns without
     * waiting on a connection; failures there are only logged.
     */
    private void sendDownloadFailedStatusToSender(final String uuidStr, final String hostIPAddress, final int hostBeamMetaServerPort) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String requestString = DataSendUtil.getStringFor_downloadFailed(uuidStr);
                    // Pad the request to a fixed length of 1000 characters
                    while (requestString.length() < 1000) {
                        requestString += " ";
                    }
                    byte[] requestBytes = requestString.getBytes();
                    Log.addLogEntryWithSysout( "DownloadManagerHttpd -> sendDownloadFailedStatusToSender: " + new String(requestBytes));
                    sendRequestTCPForFailedDownload(hostIPAddress, hostBeamMetaServerPort, requestBytes);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Log.logException(ex);
                }
            }
        };
        Global.executor.execute(task);
    }

    /**
     * Opens a fresh connection per message, writes the whole request and flushes before the
     * finally block closes the socket; a failed lookup or connect propagates to the runnable's
     * catch.
     */
    private void sendRequestTCPForFailedDownload(String hostIPAddress, int hostBeamMetaServerPort, byte[] requestBytes) throws Exception {
        Socket socket = null;
        try {
            Log.addLogEntryWithSysout("DownloadManagerHttpd -> sendRequestTCPForFailedDownload -> receiver_InetAddress: " + hostIPAddress + ", receiver_ReqRespPort: " + hostBeamMetaServerPort);
            InetAddress receiver_InetAddress = InetAddress.getByName(hostIPAddress);
            socket = new Socket(receiver_InetAddress, hostBeamMetaServerPort);
            BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
            bos.write(requestBytes, 0, requestBytes.length);
            bos.flush();
        } finally {
            // The socket is closed even when writing fails, and a close error is logged rather
            // than replacing the original exception.
            try {
                if (socket!=null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.logException(e);
            }
        }
    }

}
