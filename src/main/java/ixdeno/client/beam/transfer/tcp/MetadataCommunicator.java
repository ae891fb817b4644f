/*
 * Sends control messages to a receiver's metadata port, opening a new TCP socket for each message:
 * the transfer metadata, a status message and a request to start downloading. Each entry method
 * builds its message string through DataSendUtil, pads it with spaces to at least 1000 characters
 * and hands the send to Global.executor, so the caller never waits on the network. Only the
 * metadata send reads a reply. It reads until the peer closes, parses the reply as JSON and, for a
 * fileTransferMetadataToRemote response, reports the uuid and a low-space flag to SessionManager.
 * Errors inside a task are printed and swallowed, so callers only see the acknowledgement through
 * SessionManager.
 */
package ixdeno.client.beam.transfer.tcp;

import ixdeno.client.log.Log;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.session.SessionManager;
import ixdeno.client.utils.Global;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * This class is responsible to send metadata to receiver. The metadata will be sent over TCP through a new instance of Socket.
 */
public class MetadataCommunicator 
{
		
    public static MetadataCommunicator SINGLETON = new MetadataCommunicator();

    /**
     * Private, so SINGLETON stays the only instance of this class.
     */
    private MetadataCommunicator()
    {

    }

    /**
     * This method will send the metadata of the file to the receiver.
     *
     */
    void sendMetadataToReceiver_Intranet(final String uuidStr,
                                                final long dataSize, 
                                                final int noOfServers, 
                                                final int noOfClients, 
                                                final String destinationDir, 
                                                final String localFileName,
                                                final String isFileOrFolder, 
                                                final String secureOrInsecure,
                                                final int targetMetaServerPort, 
                                                final InetAddress targetInetAddress)
    { 	
        Log.addLogEntryWithSysout("MetadataCommunicator -> sendMetadataToReceiver_Intranet() -> Start: " + System.currentTimeMillis());
        // The send runs on Global.executor, so this method returns before any connection is made;
        // an acknowledgement, if one comes, reaches the sender only through SessionManager in
        // sendRequest_Intranet.
        Runnable runnable = new Runnable()
        {
            public void run() 
            {
    			try 
				{
					String metadataStr = DataSendUtil.getStringFor_sendMetaDataToRemoteUserIntranet(
                            uuidStr, noOfServers, noOfClients, 
                            destinationDir, localFileName,
                            isFileOrFolder, dataSize, secureOrInsecure);
							 
    				//Pad the message to at least 1000 characters.
    				while(metadataStr.length() < 1000)
    				{
    					// Adds one space per pass, so a 940-character message gets 60 spaces and
    					// ends at exactly 1000, while a message already 1000 or longer is left
    					// unchanged.
    					metadataStr = metadataStr + " ";
    				}
    				
					// getBytes uses the platform default charset, so for non-ASCII text the byte
					// count can exceed the padded character count.
					byte[] data = metadataStr.getBytes();
					Log.addLogEntryWithSysout("MetadataCommunicator -> sendMetadataToReceiverTCP: " + new String(data));
					// A failed connect, read or parse ends in the catch below, in which case no
					// acknowledgement is recorded for this uuid.
					sendRequest_Intranet(targetInetAddress, targetMetaServerPort, data);

				} 
				catch (Throwable e) 
				{
					e.printStackTrace();
				}
            }
        };
        Global.executor.execute(runnable);
    }

    /**
     * The host name and port are resolved and parsed inside the task, so an unknown host or a
     * non-numeric port fails on the executor thread and is only printed, never thrown to the
     * caller.
     */
    public void sendStatusMessageToDevice_Intranet(
    		final String uuidStr, 
    		final String remoteBeamMetaServerPortStr, 
    		final String ipAddress, 
    		final String statusMsg)
    {
        Runnable runnable = new Runnable()
        {
            public void run() 
            {
    			try 
				{
    				InetAddress targetInetAddress = InetAddress.getByName(ipAddress);
    				int  targetMetaServerPort = Integer.parseInt(remoteBeamMetaServerPortStr);
					String metadataStr = DataSendUtil.getStringFor_sendStatusMsg(uuidStr, statusMsg).toString();
							
    				//Pad the message to at least 1000 characters.
    				while(metadataStr.length() < 1000)
    				{
    					metadataStr = metadataStr + " ";
    				}
    				
					byte[] data = metadataStr.getBytes();
					// Writes the padded status message and closes the socket without waiting for
					// any reply.
					sendRequest_Intranet_With_No_Response(targetInetAddress, targetMetaServerPort, data);
				} 
				catch (Throwable e) {
					e.printStackTrace();
				}
            }
        };
        Global.executor.execute(runnable);
    }

    /**
	* 
	* This method will send the meta data to the remote device and handle its acknowledgement.
	* 
	* @param targetInetAddress
	* @param targetMetaServerPort
	* @param data
	* @throws Exception
	 */
    private void sendRequest_Intranet(InetAddress targetInetAddress, int targetMetaServerPort, byte[] data) throws Exception 
    {
    	Socket sock = null;
    	try 
    	{
    		Log.addLogEntryWithSysout("MetadataCommunicator -> sendRequestTCP -> receiver_InetAddress: " + targetInetAddress + ", receiver_ReqRespPort: "+ targetMetaServerPort);

			// Created with no connect timeout and no read timeout, so a silent peer can hold this
			// executor thread for as long as the connection stays open.
			sock = new Socket(targetInetAddress, targetMetaServerPort);
			
			BufferedOutputStream outStream = new BufferedOutputStream(sock.getOutputStream());
			outStream.write(data, 0, data.length);
			outStream.flush();
			
			BufferedInputStream inStream = new BufferedInputStream(sock.getInputStream());
			byte [] buf = new byte[1024];
			int size = 0;
			String responseStr ="";
			// Reads until end of stream, so the receiver must close its side after replying for
			// this loop to finish; each 1024-byte chunk is appended as it arrives.
			while((size = inStream.read(buf))  != -1)
			{
				responseStr = responseStr +  new String(buf, 0, size);
			}
			JsonObject jsonObject = getJsonObjectFromStr(responseStr);
			// An unparseable reply ends the call quietly, and SessionManager is not told about
			// this uuid.
			if(jsonObject == null)
			{
				return;
			}
			
			String typeJson = jsonObject.get("type").toString();
			String actionJson = jsonObject.get("action").toString();
			// get(...).toString() returns the JSON text of the value, quotes included, so the
			// quotes are stripped before comparing.
			String type = typeJson.replaceAll("\"", "");
			String action = actionJson.replaceAll("\"", "");
			if(type.equalsIgnoreCase("response") && action.equalsIgnoreCase("fileTransferMetadataToRemote"))
			{
				boolean isLowSpaceOnTarget = false;
				// getInt and getString throw if the key is missing or has another type, and that
				// exception leaves this method through the finally block.
				int spaceAvailable =  jsonObject.getInt("spaceAvailable");
				String uuidStr =  jsonObject.getString("uuidStr");
				jsonObject.getString("deviceName");
				
				
				// Only a value of exactly zero counts as low space; any other value lets the
				// transfer go on.
				if(spaceAvailable == 0)
					{
					System.out.println(new Date() + "\t Space is not available @ remote device....."); 
					isLowSpaceOnTarget = true;
					}
				
				// Reports the uuid taken from the reply, not the one that was sent.
				SessionManager.SINGLETON.receivedAcknowldgementForMetadataToRemote(uuidStr, isLowSpaceOnTarget);
			}
		}
    	finally
    	{
    		// Runs on every path, including the early return; a failing close is printed rather
    		// than thrown, so it does not hide an earlier exception.
    		if(sock != null)
    			try 
    			{
					sock.close();
				} 
    			catch (IOException e) 
				{
					e.printStackTrace();
				}
    	}
	}
    
    /**
     * Same connect and write as sendRequest_Intranet, but the socket is closed right after the
     * flush and no reply is read.
     */
    private void sendRequest_Intranet_With_No_Response(InetAddress targetInetAddress, int targetMetaServerPort, byte[] data) throws Exception 
    {
    	Socket sock = null;
    	try 
    	{
    		Log.addLogEntryWithSysout("MetadataCommunicator -> sendRequest_Intranet_With_No_Response -> targetInetAddress: " + targetInetAddress + ", targetMetaServerPort: "+ targetMetaServerPort);

			sock = new Socket(targetInetAddress, targetMetaServerPort);
			
			BufferedOutputStream outStream = new BufferedOutputStream(sock.getOutputStream());
			outStream.write(data, 0, data.length);
			outStream.flush();
		}
    	finally
    	{
    		if(sock != null)
    			try 
    			{
					sock.close();
				} 
    			catch (IOException e) 
				{
					e.printStackTrace();
				}
    	}
	}

    
    /**
     * This method will take String input as argument and will return Json object
     * 
     * @param jsonObjectStr
     * @return
     */
    private JsonObject getJsonObjectFromStr(String jsonObjectStr)
    {
    	// Returns null instead of throwing for any parse error, including a reply that is not a
    	// single JSON object.
    	JsonReader reader = null;
        JsonObject jsonObject;
        try
        {
            reader = Json.createReader(new StringReader(jsonObjectStr));
            jsonObject = reader.readObject();
            return jsonObject;
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            return null;
        }
        finally
        {
            // Closes the reader whether parsing succeeded or not.
            if(reader != null)
                reader.close();
        }
        
    }

    /**
     * This method will request receiver to get the file
     *
     */
    void requestReceiverToDownloadTheFileHTTPD(final String uuidStr, final int targetMetaServerPort, final InetAddress targetInetAddress)
    { 
        // Fire-and-forget: no reply is read, so the sender gets no sign here of whether the
        // receiver started the download.
        Runnable runnable = new Runnable()
        {
            public void run() 
            {
    			try 
				{
					String metadataStr = DataSendUtil.getStringFor_startDownload(uuidStr);
					
    				//Pad the message to at least 1000 characters.
    				while(metadataStr.length() < 1000)
    				{
    					metadataStr = metadataStr + " ";
    				}
    				
					byte[] data = metadataStr.getBytes();
					Log.addLogEntryWithSysout("MetadataCommunicator -> requestReceiverToDownloadTheFileHTTPD: " + new String(data));
					sendRequestTCP_withNoResponse(targetInetAddress, targetMetaServerPort, data);
				} 
				catch (Throwable e) 
				{
					e.printStackTrace();
				}
            }
        };
        Global.executor.execute(runnable);
    }

    /**
     * This method will send the data but will not wait for the response. 
     * 
     * @param targetInetAddress
     * @param targetMetaServerPort
     * @param data
     * @throws Exception
     */
    private void sendRequestTCP_withNoResponse(InetAddress targetInetAddress, int targetMetaServerPort, byte[] data) throws Exception 
    {
    	// Identical in behaviour to sendRequest_Intranet_With_No_Response: connect, write, flush
    	// and close.
    	Socket sock = null;
    	try 
    	{
    		Log.addLogEntryWithSysout("MetadataCommunicator -> sendRequestTCP_withNoResponse: " + targetInetAddress + ", receiver_ReqRespPort: "+ targetMetaServerPort);

			sock = new Socket(targetInetAddress, targetMetaServerPort);
			
			BufferedOutputStream outStream = new BufferedOutputStream(sock.getOutputStream());
			outStream.write(data, 0, data.length);
			outStream.flush();
			
		}
    	finally
    	{
    		if(sock != null)
    			try 
    			{
					sock.close();
				} 
    			catch (IOException e) 
				{
					e.printStackTrace();
				}
    	}
	}
}
