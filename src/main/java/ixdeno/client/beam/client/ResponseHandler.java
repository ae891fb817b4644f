/*
 * Parses JSON replies received on the client side and routes them by their type and action fields.
 * A free-port reply stores the remote device name, address and two ports in HotspotUtil's shared
 * singleton fields. A metadata acknowledgement goes to SessionManager with its session id. Replies
 * without both keys, or with other values, are only logged.
 */
package ixdeno.client.beam.client;

import ixdeno.client.beam.HotspotUtil;
import ixdeno.client.session.SessionManager;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class ResponseHandler {

    public static ResponseHandler SINGLETON = new ResponseHandler();

    private ResponseHandler() {

    }

    /**
     * Logs the raw message and reads it as one JSON object. Text that is not a JSON object prints
     * a stack trace and returns without further action.
     */
    public void parseResponse(String responseMessage, InetAddress inetAddress) throws IOException {
        System.out.println("*====== Response Msg At Client side : " + responseMessage);

        JsonReader jsonReader = Json.createReader(new StringReader(responseMessage));
        if (jsonReader == null) {
            return;
        }

        JsonObject jsonObject = null;
        try {
            jsonObject = jsonReader.readObject();
        } catch (Throwable t) {
            t.printStackTrace();
            return;
        }

        if(jsonObject.get("type") != null && jsonObject.get("action") != null) {
            // String.valueOf on a JSON string value gives its quoted form, such as "response" with
            // the quotes, so the quotes are stripped before comparing.
            String typeString = String.valueOf(jsonObject.get("type"));
            String actionString = String.valueOf(jsonObject.get("action"));
            String type = typeString.replaceAll("\"", "");
            String action = actionString.replaceAll("\"", "");

            jsonReader.close();

            if (type.equalsIgnoreCase("response") && action.equalsIgnoreCase("responseToFreeReqRespPortCheck_Intranet")) {
                beamDeviceAvailablePorts(jsonObject, inetAddress);
            } else if (type.equalsIgnoreCase("response") && action.equalsIgnoreCase("filetransferMetadataAck_Intranet")) {
                //sessionBased acknowledgement
                int spaceAvailable = jsonObject.getInt("spaceAvailable");
                // getInt and getString throw when spaceAvailable or uuidStr is missing or has
                // another JSON type.
                String currentTransferSessionUID = jsonObject.getString("uuidStr");
                boolean isSpaceAvailable = false;
                if (spaceAvailable == 0) {
                    isSpaceAvailable = true;
                    System.out.println("*====== Space is not available in target device.....");
                }
                SessionManager.SINGLETON.receivedAcknowldgementForMetadata_Intranet(currentTransferSessionUID, isSpaceAvailable);
            }
        }
    }

    /**
     * Expects deviceName as a string and both ports as numbers. A null address keeps the
     * previously stored one, while the name and both ports are always overwritten.
     */
    private void beamDeviceAvailablePorts(JsonObject jsonObject, InetAddress remoteInetAddress) {

        HotspotUtil.SINGLETON.SELF_CIRCLE_ANDROID_DEVICE_NAME = jsonObject.getString("deviceName");

        if (remoteInetAddress != null) {
            HotspotUtil.SINGLETON.remoteInetAddress = remoteInetAddress;
        }

        HotspotUtil.SINGLETON.remoteMetaServerPort = jsonObject.getInt("metaServerPort");
        HotspotUtil.SINGLETON.remoteHttpdCommunicationPort = jsonObject.getInt("httpdCommunicationPort");
    }
}
