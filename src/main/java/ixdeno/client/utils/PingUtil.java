/*
 * Checks whether an address answers within one second and writes the yes/no result, or the
 * exception message, to the local device log instead of returning it.
 */
package ixdeno.client.utils;

import ixdeno.client.log.Log;

import java.net.InetAddress;

public class PingUtil {

	public static void pingIP(String ipAddressStr) {
		
		try {
			
			InetAddress inetAddress = InetAddress.getByName(ipAddressStr);

			boolean reachable = inetAddress.isReachable(1000);
			
			Log.writeLogToLocalDevice_NoAsync("PingUtil -> pingIP -> Is " + ipAddressStr + " reachable? " + reachable);

		}
		catch (Exception excp) {
			
			Log.logException(excp);
			Log.writeLogToLocalDevice_NoAsync("PingUtil -> pingIP -> Is " + ipAddressStr + " reachable? Exception: " + excp.getMessage());
			
		}
		
	}
	
}
