/*
 * Works out this device's IPv4 address and stores it in Global.MY_IP, trying the Wi-Fi connection
 * first and otherwise scanning the network interfaces. Errors are printed and leave Global.MY_IP
 * unchanged.
 */
package ixdeno.client.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import ixdeno.client.service.util.InetAddressUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SendReceiveUtil {

	public static SendReceiveUtil SINGLETON = new SendReceiveUtil();
	
	private SendReceiveUtil() {
		
	}
	
	//get the wlan/hotspot addresses
	public void getDeviceIPAddress(Context context) {
		
		try {
			
			//always, IPv4
			String serviceIP = getDeviceIPAdressUsingWifiManager(context);
			
			if (serviceIP.equals("0.0.0.0"))
			{
				
				Global.MY_IP = getDeviceIPAdressUsingNetworkInterface();
				
			}
			else {
				
				Global.MY_IP = serviceIP;
				
			}
			
		}
		catch (Exception excp) {
			
			excp.printStackTrace();
			
		}

		
	}
	
	private static String getDeviceIPAdressUsingWifiManager(Context context) {
		
		// Calls getSystemService on the given context directly rather than on the application
		// context.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
 
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
 
		// getIpAddress packs the address lowest byte first, so 0x0101A8C0 prints as 192.168.1.1.
		return String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
				(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
	} 
	
	
	// returns the first non-loopback IPv4 address, or 127.0.0.1 if none is found
	private String getDeviceIPAdressUsingNetworkInterface() {
        try {
            // Interfaces and their addresses are walked in enumeration order, and the first
            // non-loopback address that passes the IPv4 test wins; IPv6 addresses are skipped.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipAddress = inetAddress.getHostAddress()
                                .toString();
                        // for getting IPV4 format
                        if (!InetAddressUtils.isIPv4Address(ipAddress))
                            continue;


                        return ipAddress;
                        
                        
                    }
                }
            }
        } catch (SocketException ex) {
        }
        
        // Reached when no interface has a non-loopback IPv4 address or when enumeration throws
        // SocketException.
        return "127.0.0.1";
	}
	
}
