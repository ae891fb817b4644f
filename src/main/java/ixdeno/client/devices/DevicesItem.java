package ixdeno.client.devices;

/**
 * One known device row with its address, OS, connection type and checkbox state.
 */
public class DevicesItem implements Comparable<DevicesItem>{

	private String deviceName;
	private String IP;
	private String OS;
	private String macAddress;
	private String image;
	private boolean isChecked;
	private String connectionType;
	
	public DevicesItem(String macAddress,String deviceName,String IP,String OS,String connectionType,String image,boolean isChecked) {
		
		this.macAddress = macAddress;
		this.deviceName = deviceName;
		this.IP = IP;
		this.OS = OS;
		this.image = image;
		this.isChecked = isChecked;
		this.connectionType = connectionType;
		
	}
	public String getMacAddress() {
		return this.macAddress;
	}
	public String getDeviceName(){
		return this.deviceName;
	}
	public String getIP() {
		return this.IP;
	}
	public String getOS() {
		return this.OS;
	}
	public String getImage() {
		return this.image;
	}
	public boolean getCheckedStatus() {
		return this.isChecked;
	}
	public String getConnectionType() {
		return this.connectionType;
	}
	public void setConnectionType(String type) {
		this.connectionType = type;
	}
	public void setCheckedStatus(boolean value) {
		this.isChecked = value;
	}	
	
	/**
	 * Orders by device name, ignoring case. A null own name throws IllegalArgumentException, and a
	 * null name on the other item throws NullPointerException.
	 */
	@Override
	public int compareTo(DevicesItem o) {
		if(this.deviceName != null)
			return this.deviceName.toLowerCase().compareTo(o.getDeviceName().toLowerCase()); 
		else
			throw new IllegalArgumentException();
	}

}
