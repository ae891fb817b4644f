/*
 * Plain mutable holder for a device's name and connector id, code, OS, internal and external IP,
 * and MAC address.
 */
package ixdeno.client.devices;

public class DeviceDetailsStruct {

	public String deviceName;
	public String connectorDeviceId;
	public String connectorDeviceCode;
	public String connectorOS;
	public String connectorInternalIP;
	public String connectorExternalIP;
	public String connectorMacAddress;
	
	public DeviceDetailsStruct(){}
}
