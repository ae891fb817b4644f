package ixdeno.client.devices;

/**
 * One explorer row: a drive, folder or file on the device with the given MAC address, plus its
 * checkbox state.
 */
public class DeviceExplorerItem implements Comparable<DeviceExplorerItem>{

 	private String uncPath;
 	private String realPath;
	private String macAddress;
	private String OS;
	private boolean isDrive;
	private boolean isFile;
	private boolean isSecure;
	private boolean isChecked;
	
	DeviceExplorerItem(String uncPath,String realPath,String macAddress,String OS,boolean isDrive,boolean isFile,boolean isSecure,boolean isChecked){
		this.macAddress = macAddress;
		this.uncPath = uncPath;
		this.realPath = realPath;
		this.OS = OS;
		this.isDrive = isDrive;
		this.isFile = isFile;
		this.isSecure = isSecure;
		this.isChecked = isChecked;
	}

	String getUncPath(){
		return this.uncPath;
	}
	
	public String getRealPath() {
		return realPath;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public boolean isDrive() {
		return isDrive;
	}

	public String getOS() {
		return OS;
	}
	
	public boolean isFile() {
		return isFile;
	}

	public boolean isSecure() {
		return isSecure;
	}

	public boolean getCheckedStatus() {
		return isChecked;
	}
	
	public void setCheckedStatus(boolean value) {
		this.isChecked = value;
	}
	
	/**
	 * Orders by real path, ignoring case. A null own path throws IllegalArgumentException, and a
	 * null path on the other item throws NullPointerException.
	 */
	@Override
	public int compareTo(DeviceExplorerItem o) {
		if(this.realPath != null)
			return this.realPath.toLowerCase().compareTo(o.getRealPath().toLowerCase());
		else
			throw new IllegalArgumentException();
	}
}//End of DeviceExplorerItem object
