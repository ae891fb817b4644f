package ixdeno.client.devices;

/**
 * Callbacks fired after the device, drive or child listing changes.
 */
public interface DevicesListener {

	public void notifyDeviceDataSetChanged();
	public void notifyDriveDataSetChanged();
	public void notifyChildDataSetChanged();
}
