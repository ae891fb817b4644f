/*
 * Persists two single-line text settings, a device list string and a secure code, as separate
 * files in Common's temp directory. Each fetch reads only the first line, trims it, and returns
 * null when the file is missing, empty or unreadable. Each save truncates and rewrites the whole
 * file, and the reset empties the secure-code file so that the next fetch returns null. All I/O
 * errors are printed and swallowed, so callers learn of a failed read only through null and never
 * learn of a failed write.
 */
package ixdeno.client.utils;

import ixdeno.client.service.Common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class PropertiesFile {

	public static PropertiesFile SINGLETON = new PropertiesFile();
	
	//contains secureCode details, if already available
	private String myDeviceProperties = "my_device.props";
		
	private String myDevicesListFile = "my_devices_list.props";
	
	
	private PropertiesFile() {
		
		// Asks Common to create the temp directory once, when the singleton is built, ahead of any
		// read or write below.
		Common.SINGLETON.createTempDirToSaveTempFile("ixdeno");
	
	}
	
	
	//to read the persisted device list
	
	public String fetchMyDevicesList() {
		
		File myDevicesListSettings = new File(Common.SINGLETON.USER_TEMP_DIR_FOR_FILE + File.separator + myDevicesListFile);
			
		if(!myDevicesListSettings.exists()) {
			
			// No saved list yet gives null, the same result as an empty file or a read error.
			return null;
			
		}
		
	    BufferedReader finalConfigReader = null;

	    try {
	    	
	    	finalConfigReader = new BufferedReader(new FileReader(myDevicesListSettings));
	    	
	    	// Only the first line is read, so a saved value must stay on one line to come back
	    	// whole.
	    	String configLine = finalConfigReader.readLine();
	    	
	    	if (configLine == null) {
	    		
	    		return null;
	    	
	    	}
	    	
	    	configLine = configLine.trim();
	    	
	    	return configLine;
	        
	    	
	    }
	    catch (Throwable t) {
	    	
	        t.printStackTrace();
	        
	        return null;
	        
	    }
	    finally {
	    	try { if (finalConfigReader != null) finalConfigReader.close(); } catch (Throwable t) { t.printStackTrace(); }
	    }
	
	}
	
	
	public void saveMyDevicesList(String updatedDeviceListAsString) {
		
		File myDevicesListSettings = new File(Common.SINGLETON.USER_TEMP_DIR_FOR_FILE + File.separator + myDevicesListFile);
		
		BufferedWriter configWriter = null;
		
		try {
			
			// FileWriter without append truncates the file, so each save replaces the previous
			// list entirely.
			configWriter = new BufferedWriter(new FileWriter(myDevicesListSettings));
		
			configWriter.write(updatedDeviceListAsString.trim());
			
			configWriter.flush();
		
			configWriter.close();
			
		}
		catch (Throwable t) {
			
			t.printStackTrace();
		
		}
		finally {
			// The finally block closes the writer when write or flush threw before the close
			// inside try was reached.
			try { if (configWriter != null) configWriter.close(); } catch (Throwable t) { t.printStackTrace(); }
		}
		
	}
	
	
	//to read the persisted device secure code
	public String fetchSecureCodeFromDevicePropsFile() {
		
			File device_props_file = new File(Common.SINGLETON.USER_TEMP_DIR_FOR_FILE + File.separator + myDeviceProperties);
			
			if(!device_props_file.exists()) {
				
				System.out.println("fetchSecureCodeFromDevicePropsFile -> !device_secure_code_file.exists()");
				return null;
				
			}
		 	
		    BufferedReader finalConfigReader = null;

		    try {
		    	
		    	finalConfigReader = new BufferedReader(new FileReader(device_props_file));
		    	
		    	String configLine = finalConfigReader.readLine();
		    	
		    	if (configLine == null) {
		    		
		    		return null;
		    	
		    	}
		    	
		    	configLine = configLine.trim();
		        
		    	return configLine;
		        
		    	
		    }
		    catch (Throwable t) {
		    	
		        t.printStackTrace();
		        
		        return null;
		        
		    }//end catch
		    finally {
		    	try { if (finalConfigReader != null) finalConfigReader.close(); } catch (Throwable t) { t.printStackTrace(); }
		    }
	
	}
	
	public void saveSecureCodeToDevicePropsFile(String secureCode) {
		
		File myDevicePropertiesFile = new File(Common.SINGLETON.USER_TEMP_DIR_FOR_FILE + File.separator + myDeviceProperties);
		
		BufferedWriter configWriter = null;
		
		try {
			
			configWriter = new BufferedWriter(new FileWriter(myDevicePropertiesFile));
		
			configWriter.write(secureCode.trim());
			
			configWriter.flush();
		
			configWriter.close();
			
		}
		catch (Throwable t) {
			
			t.printStackTrace();
		
		}
		finally {
			try { if (configWriter != null) configWriter.close(); } catch (Throwable t) { t.printStackTrace(); }
		}
		
	}
	
	
	public void resetDeviceSecureCodeDetails() {
		
		File myDevicePropertiesFile = new File(Common.SINGLETON.USER_TEMP_DIR_FOR_FILE + File.separator + myDeviceProperties);
		
		BufferedWriter configWriter = null;
		
		try {
			
			configWriter = new BufferedWriter(new FileWriter(myDevicePropertiesFile));
			
			// Writing an empty string leaves a zero-length file, so readLine in
			// fetchSecureCodeFromDevicePropsFile returns null and that method then returns null.
			configWriter.write("");
			
			configWriter.flush();
		
			configWriter.close();
			
		}
		catch (Throwable t) {
			
			t.printStackTrace();
		
		}
		finally {
			try { if (configWriter != null) configWriter.close(); } catch (Throwable t) { t.printStackTrace(); }
		}
		
	}
	
}
