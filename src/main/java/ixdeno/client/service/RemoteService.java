package ixdeno.client.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import ixdeno.client.log.Log;
import ixdeno.client.service.listeners.RemoteServiceImpl;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.NetworkChangeUtil;
import ixdeno.client.utils.SendReceiveUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Holds this device's address for every message it sends. On start it finds the address, loads
 * the saved devices (through the RemoteServiceListener) and starts the network change check.
 */
public class RemoteService extends Service {

    //placeholder until the service has found the device's address (LaunchActivityUtil waits on it)
    public static String IP = "10.0.2.11";

    public static String DEVICE = null;

    public static String MY_HOSTNAME = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Context context = getApplicationContext();
        Runnable startRemoteService = new Runnable() {
            @Override
            public void run() {
                try {
                    //Wi-Fi address when there is one, else the first non-loopback IPv4 address
                    SendReceiveUtil.SINGLETON.getDeviceIPAddress(context);
                    String ip = Global.MY_IP != null ? Global.MY_IP : getDeviceIPAdressUsingNetworkInterface();

                    DEVICE = Global.MODEL != null ? Global.MODEL : Build.MODEL;
                    IP = ip;
                    Global.MY_IP = ip;
                    MY_HOSTNAME = DEVICE + "-" + IP;
                    Log.addLogEntryWithSysout(new Date() + "\t RemoteService started -> IP: " + IP + ", MY_HOSTNAME: " + MY_HOSTNAME);

                    RemoteServiceImpl.SINGLETON.startRemoteServiceStatus(true);

                    NetworkChangeUtil.SINGLETON.checkInternetChange(context);
                } catch (Throwable t) {
                    Log.logExceptionWithSysout(t);
                }
            }
        };
        new Thread(startRemoteService).start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // returns the first non-loopback IPv4 address, or Global.defaultIPAddress if none is found
    public static String getDeviceIPAdressUsingNetworkInterface() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return Global.defaultIPAddress;
    }
}
