package ixdeno.client.fcm;

import ixdeno.client.utils.Global;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

class fcmResponse {

    static JsonObject getStringFor_sendDeviceStatusBackToDevice(String statusMsg){
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("type", "response");
        builder.add("action", "deviceStatusThroughFCM");

        builder.add("macAddress", Global.MAC_ADDRESS);
        builder.add("ipAddress", Global.MY_IP);
        builder.add("OS", Global.OS);
        builder.add("deviceName", Global.MODEL);

        builder.add("statusMsg", statusMsg);

        return builder.build();
    }

}
