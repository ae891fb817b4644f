/*
 * Builds the text of outgoing beam requests: a plain broadcast string, a connect request in
 * org.json form, and a transfer-completed message in javax.json form. Each method is static and
 * reads device details from Global and RemoteService at call time.
 */
package ixdeno.client.beam.client;

import ixdeno.client.service.RemoteService;
import ixdeno.client.utils.Global;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestSendUtil {
    
    public static String getStringFor_FreePortRequest_Broadcast(String generatorCode) {
        // The two bars separate the command from the code; a null code becomes the text null.
        String dataFreePortReq = "CONNECT_TO_BEAM||" + generatorCode;
        
        return dataFreePortReq;
    }
    
    /**
     * Builds the connect request; requestDetails looks like:
     {"type":"request",
    
        "action":"connectToDevice",
    
        "deviceName":"DesktopComputer",
    
        "mac_address":"",
        
        "internal_ip_address":"10.0.0.216",
        
        "external_ip_address":"",
        
        "os":"windows",
        
        "secure_code":"x7z23Â£r4"
        }
     * @param masterPassword - sent as generator_code
     * @return
     */
    public static String generateConnectToDeviceRequestJson(String masterPassword) {
        
        // Both IP fields take RemoteService.IP. A JSONException is caught and printed, so the
        // result can lack later keys rather than fail; org.json drops a key whose value is null.
        JSONObject requestJson = new JSONObject();
        
        try {
            requestJson.put("type", "request");
            requestJson.put("action", "connectToDevice");
            
            requestJson.put("deviceName", Global.MODEL);
            requestJson.put("mac_address", Global.MAC_ADDRESS);
            
            requestJson.put("internal_ip_address", RemoteService.IP);
            requestJson.put("external_ip_address", RemoteService.IP);
            requestJson.put("os", Global.OS.toLowerCase());
            requestJson.put("secure_code", Global.MY_DEVICE_SECURE_CODE);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The details are nested as an object under requestDetails, next to the password sent as
        // generator_code.
        JSONObject retObj = new JSONObject();
        
        try {
            retObj.put("generator_code", masterPassword);
            retObj.put("requestDetails", requestJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return retObj.toString();
    }

    /**
     * Uses javax.json, whose builder throws on a null string value, so uuidStr and localFileName
     * must not be null. The result is what TransferClosureHandlerBeam pads to 1000 characters and
     * sends.
     */
    public static String getStringFor_FiletransferCompleted_Intranet(final String uuidStr, final String localFileName, final int currentFileCnt, final int totalFilesCnt) {
    	JsonObjectBuilder tcpRequestBuilder = Json.createObjectBuilder();
    	tcpRequestBuilder.add("type", "request");
    	tcpRequestBuilder.add("action", "fileTransferCompleted_Intranet");
    	tcpRequestBuilder.add("uuidStr", uuidStr);
    	tcpRequestBuilder.add("localFileName", localFileName);
    	tcpRequestBuilder.add("currentFileCnt", currentFileCnt);
    	tcpRequestBuilder.add("totalFilesCnt", totalFilesCnt);

    	//Add the number of servers
    	tcpRequestBuilder.add("noOfServers", Global.INTRANET_TRANSFER_NO_OF_SERVERS);

    	JsonObject tcpRequest = tcpRequestBuilder.build();

    	return tcpRequest.toString();
    }

}
