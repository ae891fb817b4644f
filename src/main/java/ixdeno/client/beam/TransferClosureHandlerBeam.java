/*
 * Tells a receiving device over TCP that one file of a batch has finished sending, then passes the
 * receiver's reply to ResponseHandler. sendTransferCompletedInfoToReceiverTCPForBeam builds and
 * pads the request on Global.executor and then calls sendRequestTCPForBeam. That method opens one
 * socket per request, writes the request, reads until the peer closes, and closes the socket.
 */
package ixdeno.client.beam;

import ixdeno.client.beam.client.RequestSendUtil;
import ixdeno.client.beam.client.ResponseHandler;
import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class TransferClosureHandlerBeam {
    
    public static TransferClosureHandlerBeam SINGLETON = new TransferClosureHandlerBeam();
    
    private TransferClosureHandlerBeam() {
        
    }
    
    /**
     * Used only for BEAM
     * @param currentFileCnt
     * @param totalFilesCnt
     * @param localFileName
     * @param receiver_InetAddress
     * @param receiver_reqRespPort
     * @param uuidStr
     */
    public void sendTransferCompletedInfoToReceiverTCPForBeam
    (final int currentFileCnt, final int totalFilesCnt, final String localFileName,
     final InetAddress receiver_InetAddress, final int receiver_reqRespPort, 
     final String uuidStr) {

        // Runs off the caller's thread. Any failure, including a refused connection, is only
        // printed, so the caller gets neither a result nor an error.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String tcpRequest = RequestSendUtil.getStringFor_FiletransferCompleted_Intranet(uuidStr, localFileName, currentFileCnt, totalFilesCnt);

                    //Optimization: to ensure receiver side reads the whole request current fixed size of 1000 is defined
                    int   reqLen = tcpRequest.length();
                    // Pads with spaces to exactly 1000 characters so the receiver can read a
                    // fixed-size request; a request already 1000 or longer is sent unchanged.
                    // Example: a 240-character request gets 760 spaces.
                    while(reqLen < 1000) {
                        tcpRequest = tcpRequest + " ";//padding till 1000
                        reqLen++;
                    }

                    // The bytes come from the platform default charset, so non-ASCII characters in
                    // the file name make the byte count larger than the character count.
                    byte[] request_arr = tcpRequest.getBytes();

                    Log.addLogEntryWithSysout("TransferClosureHandler -> sendTransferCompletedInfoToReceiverTCP: " + new String(request_arr));

                    sendRequestTCPForBeam(receiver_InetAddress, receiver_reqRespPort, request_arr);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };

        Global.executor.execute(runnable);
    }
    
    /**
     * send the request byte to remote as TCP message
     * and read the response until the stream ends
     * @param receiver_InetAddress
     * @param receiver_ReqRespPort
     * @param request_arr
     * @throws Exception
     */
    public void sendRequestTCPForBeam(InetAddress receiver_InetAddress, int receiver_ReqRespPort,byte[] request_arr) throws Exception {
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        Socket s = null;
        try {
            Log.addLogEntryWithSysout("TransferClosureHandler -> sendRequestTCP -> receiver_InetAddress: " + receiver_InetAddress + ", receiver_ReqRespPort: " + receiver_ReqRespPort);
            s = new Socket(receiver_InetAddress, receiver_ReqRespPort);

            out = new BufferedOutputStream(s.getOutputStream());
            out.write(request_arr,0,request_arr.length);
            out.flush();

            in = new BufferedInputStream(s.getInputStream());
            byte[] inBuffer = new byte[1024];
            int inn = 0;
            String response = "";
            // Reads until end of stream, so this blocks until the receiver closes its side. The
            // whole response is collected before it is parsed.
            while ((inn = in.read(inBuffer)) != -1) {
                String responseLine = new String(inBuffer, 0, inn);
                response += responseLine;
            }

            ResponseHandler.SINGLETON.parseResponse(response, receiver_InetAddress);
        }
        finally {
            // Closing the socket also closes both streams. It runs even when connecting, writing
            // or parsing throws, and that exception still reaches the caller.
            if (s != null) {
                try {
                    s.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
}
