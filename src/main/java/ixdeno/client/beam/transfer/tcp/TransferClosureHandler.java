/*
 * Tells the receiver that all data for a transfer has been sent, using its own two-thread pool
 * instead of Global.executor. The message from DataSendUtil is padded to at least 1000 characters
 * and written over a new socket. The reply is then read until the peer closes and parsed as JSON.
 * A "merging" response is logged with the device name and uuid. Nothing is returned to callers,
 * and failures are only printed.
 */
package ixdeno.client.beam.transfer.tcp;

import ixdeno.client.log.Log;
import ixdeno.client.service.comm.DataSendUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * This class is responsible to inform the receiver once the file transfer is completed.
 */
public class TransferClosureHandler 
{
	public static TransferClosureHandler SINGLETON = new TransferClosureHandler();
	
	private ExecutorService transferClosureExecutor;
	
	private TransferClosureHandler()
	{
		// Two threads allow at most two closure messages in flight at once, and later ones queue
		// behind them; the threads come from the default factory and are not shut down in this
		// class.
		this.transferClosureExecutor = Executors.newFixedThreadPool(2);
	}
	
	/**
	 * Sends the transfer completed information to the receiver.
	 * 
	 * @param fileName
	 * @param receiver_InetAddress
	 * @param receiver_reqRespPort
	 * @param uuidStr
	 */
	public void sendTransferCompletedInfoToReceiver_Intranet(
			final String fileName,
			final InetAddress receiver_InetAddress, 
			final int receiver_reqRespPort,
			final String uuidStr)
	{ 
        // Queued on transferClosureExecutor, so the caller returns before the receiver is
        // contacted.
        Runnable runnable = new Runnable()
        {
            public void run() 
            {
    			try 
				{
					String metadataStr = DataSendUtil.getStringFor_fileTransferCompleted(uuidStr, fileName);
					
    				//Pad the message to at least 1000 characters.
    				while(metadataStr.length() < 1000)
    				{
    					// One space per pass, so a 975-character message gets 25 spaces and ends
    					// at exactly 1000.
    					metadataStr = metadataStr + " ";
    				}
    				
					byte[] data = metadataStr.getBytes();
					Log.addLogEntryWithSysout("TransferClosureHandler -> sendTransferCompletedInfoToReceiverTCP: " + new String(data));
					// Any failure in connecting, reading or parsing is caught below and only
					// printed.
					sendRequest_Intranet(receiver_InetAddress, receiver_reqRespPort, data);
				} 
				catch (Throwable e) 
				{
					e.printStackTrace();
				}
            }
        };
        this.transferClosureExecutor.execute(runnable);
	}
	
	/**
	 * 
	 * This method will send the transfer completed information to the remote device and log its response
	 * 
	 * @param receiver_InetAddress
	 * @param receiver_ReqRespPort
	 * @param data
	 * @throws Exception
	 */
	private void sendRequest_Intranet(InetAddress receiver_InetAddress, int receiver_ReqRespPort, byte[] data) throws Exception 
	{
		Socket sock = null;
		try 
		{
			Log.addLogEntryWithSysout("TransferClosureHandler -> sendRequestTCP -> receiver_InetAddress: " + receiver_InetAddress + ", receiver_ReqRespPort: "+ receiver_ReqRespPort);

			// No connect or read timeout is set, so a peer that never closes keeps one of the two
			// pool threads busy.
			sock = new Socket(receiver_InetAddress, receiver_ReqRespPort);

			BufferedOutputStream outStream = new BufferedOutputStream(sock.getOutputStream());
			outStream.write(data, 0, data.length);
			outStream.flush();

			BufferedInputStream inStream = new BufferedInputStream(sock.getInputStream());
			byte [] buf = new byte[1024];
			int size = 0;
			String responseStr ="";
			// Ends only when the receiver closes its side of the connection.
			while((size = inStream.read(buf))  != -1)
			{
				responseStr = responseStr +  new String(buf, 0, size);
			}
			JsonObject jsonObject = getJsonObjectFromStr(responseStr);
			// A reply that is not a JSON object is dropped after its stack trace is printed.
			if(jsonObject == null)
				return;

			String typeJson = jsonObject.get("type").toString();
			String actionJson = jsonObject.get("action").toString();
			// toString() keeps the JSON quotes, so they are removed before comparing with the
			// expected values.
			String type = typeJson.replaceAll("\"", "");
			String action = actionJson.replaceAll("\"", "");
			if(type.equalsIgnoreCase("response") && action.equalsIgnoreCase("merging"))
			{
				String deviceName =  jsonObject.get("deviceName").toString();
				jsonObject.get("ipAddress").toString();
				String uuidStr =  jsonObject.get("uuidStr").toString();
				uuidStr = uuidStr.replaceAll("\"", "");
				deviceName = deviceName.replaceAll("\"", "");
				// Only a "merging" response is logged; replies of any other type or action pass
				// silently.
				Log.addLogEntryWithSysout("Successfully transferred the file data to: " + deviceName + " (" + uuidStr + "). Merging @" + deviceName);
			}
		}
		finally
		{
			// Closes the socket on every path, and a close failure is printed so it cannot replace
			// an earlier exception.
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
            // Closes the reader after both a successful and a failed parse.
            if(reader != null)
                reader.close();
        }
        
    }
	
}
