/*
 * Every 60 seconds this handler sends this client's online-status request to each device in
 * MyDevices.SINGLETON.myDevicesMap. For each device it uses either a direct intranet send or a
 * REST call. Separately, it records when each device last pinged this client. handlePingRequest
 * stores the ping time and marks the device online. A 30-second check marks a device Offline when
 * it has no recorded ping or none in the last 70 seconds. The ping-time map is shared between
 * caller threads and the check thread, and it is touched only while holding this object's monitor.
 * Nothing runs until init is called.
 */
package ixdeno.client.handler;

import ixdeno.client.devices.MyDevices;
import ixdeno.client.log.Log;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.UtilRestApi;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.json.JsonObject;

public class MyDevicesStatusHandler {

    /**
     * The only instance, since the constructor is private, so all callers share its executors and
     * its ping map.
     */
    public static MyDevicesStatusHandler SINGLETON = new MyDevicesStatusHandler();

    /**
     * Maps a client id to the System.currentTimeMillis value of that device's latest ping. It
     * stays null until the first ping and is read or written only inside synchronized (this).
     */
    private HashMap<String, Long> DEVICES_WITH_LAST_PING_REQUEST_TIME;

    /**
     * Values are in seconds: the first send runs 10 s after init, then one runs every 60 s.
     */
    private final int INITIAL_DELAY_FOR_SEND_STATUS = 10, TIME_GAP_FOR_SEND_STATUS = 60;
    /**
     * Values are in seconds: the first offline check runs 5 s after init, then one runs every 30
     * s.
     */
    private int INITIAL_DELAY_FOR_SET_STATUS = 5, TIME_GAP_FOR_SET_STATUS = 30;
    /**
     * Two separate single-thread schedulers, so a slow send pass cannot hold up the offline check,
     * and the other way round.
     */
    private final ScheduledExecutorService sendDeviceStatusExecutor, setDeviceStatusExecutor;

    private MyDevicesStatusHandler() {
        // Creating the executors starts no task; scheduling only happens in init.
        this.sendDeviceStatusExecutor = Executors.newSingleThreadScheduledExecutor();
        this.setDeviceStatusExecutor = Executors.newScheduledThreadPool(1);
    }

    /**
     * Starts both periodic tasks. Each call adds another pair of schedules on the same executors,
     * so it is meant to be called once.
     */
    public void init(){
        sendMyOnlineStatus();
        updateDeviceStatusInUI();
    }

    private void sendMyOnlineStatus(){
        Runnable eachTask = new Runnable() {
            @Override
            public void run() {
                sendMyOnlineStatusToMyDevices();
            }
        };
        // scheduleAtFixedRate cancels all later runs if one run throws, which is why the
        // per-device work below catches its own exceptions.
        sendDeviceStatusExecutor.scheduleAtFixedRate(eachTask, INITIAL_DELAY_FOR_SEND_STATUS, TIME_GAP_FOR_SEND_STATUS, TimeUnit.SECONDS);
    }

    /**
     * Reads the live device map held by MyDevices and sends one status request per usable entry.
     */
    private void sendMyOnlineStatusToMyDevices(){
        Hashtable<String, ArrayList<String>> tempClonedMap = MyDevices.SINGLETON.myDevicesMap;

        if (tempClonedMap.size() == 0) {
            Log.addLogEntryWithSysout("");
        } else {
            for (String clientId : tempClonedMap.keySet()) {
                ArrayList deviceDetails = null;
                String deviceName = null, serverIP = null, metaServerPort = null, connectionType = "Internet";

                try {
                    deviceDetails = tempClonedMap.get(clientId);
                    // Entries shorter than the expected field count are skipped, since the index
                    // reads below would go out of range.
                    if (deviceDetails == null || deviceDetails.size() < Global.userMapWithIPPortConnType_SIZE) {
                        System.out.println(new Date() + "\t MyDevicesStatusHandler -> sendMyOnlineStatusToMyDevices -> Device details doesn't exist to send request: " + deviceDetails);
                        continue;
                    }

                    connectionType = (String) deviceDetails.get(Global.CONNECTION_TYPE_INDEX);
                    deviceName = (String) deviceDetails.get(Global.DEVICE_NAME_INDEX);
                    serverIP = (String) deviceDetails.get(Global.IP_INDEX);
                    metaServerPort = (String) deviceDetails.get(Global.BEAM_METASERVER_PORT_INDEX);

                    // A fresh request object is built for each device in the loop.
                    JsonObject reqObj = DataSendUtil.getStringFor_sendOnlineStatusRequestToDevice();
                    System.out.println(new Date() + "\t MyDevicesStatusHandler -> sendMyOnlineStatusToMyDevices -> reqObj: " + reqObj);

                    // Only a connection type equal to "Intranet", ignoring case, goes over the
                    // local network to the resolved IP and the metaserver port. Every other value,
                    // "Internet" included, goes through UtilRestApi with the client id. A null
                    // type throws here and is logged as a failure for that device only.
                    if (connectionType.equalsIgnoreCase("Intranet")) {
                        InetAddress destIps = InetAddress.getByName(serverIP);
                        IntranetMessageHandlerAction.SINGLETON.sendRequestToPeer_forOnlineStatus(deviceName, destIps, metaServerPort, reqObj.toString());
                    } else {
                        UtilRestApi.sendLowPriorityRequestToPeerWithIP(reqObj, deviceName, serverIP, clientId);
                    }

                    System.out.println(new Date() + "\t MyDevicesStatusHandler -> sendMyOnlineStatusToMyDevices -> deviceConnectionDetails: " + deviceDetails);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.addLogEntryWithSysout("Failed to send online_status to: " + deviceName + " through " + connectionType);
                }
            }
        }
    }

    /**
     * Called when a device pings this client. The time is taken before locking and stored per
     * client id, and then the device is marked online with its connection type as the status text.
     */
    public void handlePingRequest(String clientId, String deviceName, String serverIP, String os, String connectionType){
        long currentTimeinMillis = System.currentTimeMillis();

        synchronized (this) {
            if (DEVICES_WITH_LAST_PING_REQUEST_TIME == null){
                DEVICES_WITH_LAST_PING_REQUEST_TIME = new HashMap<>();
            }
            DEVICES_WITH_LAST_PING_REQUEST_TIME.put(clientId, currentTimeinMillis);
        }

        setDeviceStatus(clientId, deviceName, serverIP, os, connectionType, true);
    }

    private void updateDeviceStatusInUI(){
        Runnable eachTask = new Runnable() {
            @Override
            public void run() {
                handleUpdateDeviceStatusInUI();
            }
        };
        setDeviceStatusExecutor.scheduleAtFixedRate(eachTask, INITIAL_DELAY_FOR_SET_STATUS, TIME_GAP_FOR_SET_STATUS, TimeUnit.SECONDS);
    }

    private void handleUpdateDeviceStatusInUI(){


        Hashtable<String, ArrayList<String>> myDetails = MyDevices.SINGLETON.myDevicesMap;
        for (Iterator<Map.Entry<String, ArrayList<String>>> itr = myDetails.entrySet().iterator(); itr.hasNext(); ) {
            String clientID = itr.next().getKey();
            try {
                ArrayList deviceDetail = myDetails.get(clientID);
                if (deviceDetail == null || deviceDetail.size() < Global.userMapWithIPPortConnType_SIZE) {
                    System.out.println(new Date() + "\t handleUpdateDeviceStatusInUI -> Device details doesn't exist to set online status: " + deviceDetail);
                    continue;
                }

                String deviceName = (String) deviceDetail.get(Global.DEVICE_NAME_INDEX),
                        serverIP = (String) deviceDetail.get(Global.IP_INDEX),
                        OS = (String) deviceDetail.get(Global.OS_INDEX),
                        connectionType = (String) deviceDetail.get(Global.CONNECTION_TYPE_INDEX);

                Long lastPingTime = null;
                synchronized (this) {
                    // The time is copied out under the lock so that the status update below runs
                    // without holding it.
                    if (DEVICES_WITH_LAST_PING_REQUEST_TIME != null && DEVICES_WITH_LAST_PING_REQUEST_TIME.containsKey(clientID)){
                        lastPingTime = DEVICES_WITH_LAST_PING_REQUEST_TIME.get(clientID);
                    }
                }
                if (lastPingTime != null){
                    long currentTimeMillis = System.currentTimeMillis();
                    // 70000 ms is 70 s, ten seconds more than the 60-second send period. Example:
                    // with the last ping at t=0, the check at 60 s sees 60000 and leaves the
                    // status alone, while the check at 90 s sees 90000 and marks the device
                    // Offline.
                    if (currentTimeMillis - lastPingTime > 70000){
                        setDeviceStatus(clientID, deviceName, serverIP, OS, connectionType, false);
                    }
                } else {
                    // A device that has not pinged since this client started is reported Offline
                    // at every check.
                    setDeviceStatus(clientID, deviceName, serverIP, OS, connectionType, false);
                }

            } catch (Exception e) {
                // Catching per device keeps one bad entry from ending the loop and, through it,
                // the fixed-rate schedule.
                e.printStackTrace();
            }
        }
    }

    /**
     * The status text passed on is "Offline" when isOnline is false; otherwise it is the
     * connection type, such as "Intranet" or "Internet".
     */
    private void setDeviceStatus(String clientId, String deviceName, String serverIP, String OS, String connectionType, boolean isOnline){
        if (!isOnline){
            MyDevices.SINGLETON.checkAndUpdateDevicesOnlineStatus(clientId, deviceName, "Offline");
        } else {
            MyDevices.SINGLETON.checkAndUpdateDevicesOnlineStatus(clientId, deviceName, connectionType);
        }
    }

}
