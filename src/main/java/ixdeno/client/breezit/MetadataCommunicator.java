/*
 * Sends one file's transfer metadata to a receiver over TCP and hands the receiver's
 * acknowledgement to SessionManager. sendMetadataToReceiver_Intranet builds a "||"-separated text
 * message and pads it with spaces to 1000 characters. It runs the send on Global.executor so the
 * caller returns at once. sendRequest_Intranet opens a socket, writes the message and reads a
 * fixed 1000-byte reply. It then reports the reply's uuid, and whether its status field is 0, to
 * receivedAcknowledgementForMetadata_IxdenoIt. The socket is closed in a finally block.
 */
package ixdeno.client.breezit;

import ixdeno.client.breezit.transfer.SessionManager;
import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class MetadataCommunicator {
    public static MetadataCommunicator SINGLETON = new MetadataCommunicator();

    private MetadataCommunicator() {
    }

    public void sendMetadataToReceiver_Intranet(final int currentFileCnt, final int totalFilesCnt, final String uuidStr, final long dataSize, final String localFileName, final int receiver_ReqRespPort, final InetAddress receiver_InetAddress) {
        Log.addLogEntryWithSysout("MetadataCommunicator -> sendMetadataToReceiver_Intranet() -> Start: " + System.currentTimeMillis());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    //create string message
                    String message = "fileTransferMetadata_Intranet" + "||" + uuidStr + "||" + localFileName + "||" + "file" + "||" + dataSize
                            + "||" + Global.INTRANET_TRANSFER_NO_OF_SERVERS + "||" + Global.INTRANET_TRANSFER_NO_OF_CLIENTS + "||" + currentFileCnt + "||" + totalFilesCnt + "||" + Global.MODEL;

                    while (message.length() < 1000) message += " ";

                    // The padding loop makes the message at least 1000 characters, and a longer
                    // one is sent as is. getBytes uses the platform default charset, so the byte
                    // count equals the character count only for single-byte characters.
                    byte[] messageBytes = message.getBytes();
                    sendRequest_Intranet(receiver_InetAddress, receiver_ReqRespPort, messageBytes, dataSize);
                } catch (Throwable e) {
                    // Any error, including a malformed acknowledgement, is only printed, and
                    // SessionManager is then not told about this uuid.
                    e.printStackTrace();
                }
            }
        };

        Global.executor.execute(runnable);
    }

    private void sendRequest_Intranet(InetAddress inetAddress, int REQ_RESP_PORT, byte[] req, long dataSize) throws Exception {
        Socket socket = null;

        try {
            Log.addLogEntryWithSysout("MetadataCommunicator -> sendRequestTCP -> receiver_InetAddress: " + inetAddress + ", receiver_ReqRespPort: " + REQ_RESP_PORT);

            socket = new Socket(inetAddress, REQ_RESP_PORT);
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());

            out.write(req, 0, req.length);
            out.flush();

            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());

            // metadata ACK response message
            byte[] ackResBytes = new byte[1000];
            int bytesRead = 0;
            int bytesToRead = 1000;
            // A single read may return fewer than 1000 bytes. The loop below keeps reading into
            // the rest of the buffer, e.g. after 600 bytes it asks for 400 more at offset 600.
            bytesRead += in.read(ackResBytes, 0, bytesToRead);

            while (bytesRead < 1000) {
                int n = in.read(ackResBytes, bytesRead, bytesToRead - bytesRead);
                bytesRead += n;
            }

            // trim removes the sender's space padding before the fields are split.
            String ackResMessage = new String(ackResBytes, 0, 1000).trim();

            // For example, "x||abc||0" splits into three parts, giving uuid "abc" and
            // proceedToSendData true. Any other integer in the third field gives false, and a
            // non-numeric one throws.
            String[] parts = ackResMessage.split("\\|\\|");
            String uuid = parts[1];

            boolean proceedToSendData = false;

            if (Integer.parseInt(parts[2]) == 0) {
                proceedToSendData = true;
            }

            SessionManager.SINGLETON.receivedAcknowledgementForMetadata_IxdenoIt(uuid, proceedToSendData);
        } finally {
            // Closing in finally releases the socket whether the reply was handled or an exception
            // escapes to the caller.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
