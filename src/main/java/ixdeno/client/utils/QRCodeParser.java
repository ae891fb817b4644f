/*
 * Parses the two hotspot text forms read from QR codes and keeps the last parsed values in public
 * fields, as well as returning them in a map. The fields start with no hotspot, an empty password,
 * type None and port 0.
 */
package ixdeno.client.utils;

import java.util.HashMap;

public class QRCodeParser {

	public String selectedHotspot = null;
	
	public String selectedHotspotPwd = "";
	
	public String selectedHotspotType = "None";
	
	public String communicationPort = "0";
	
	public QRCodeParser() {
		
	}

	
	
	/*
	 * Format -> selectedHotspot + " " + selectedHotspotPwd;
	 */
	public HashMap<String, String> parseQRCodeDisplayValue(String rawValue) {
		
		String hotspotConfiguration[] = rawValue.split(" ");
        selectedHotspot = hotspotConfiguration[0].trim();
        // A password is taken only when the value has exactly two space-separated tokens;
        // otherwise the field keeps what it held before, which is empty on a fresh parser.
        if (hotspotConfiguration.length == 2) {
        	selectedHotspotPwd = hotspotConfiguration[1].trim();
        }
        
        // Any non-empty password marks the hotspot as WPA, so "home secret" yields home, secret
        // and WPA.
        if (selectedHotspotPwd.length() > 0) {
        	selectedHotspotType = "WPA";
        }
        
        HashMap<String, String> hotspotVerificationData = new HashMap<>();
        hotspotVerificationData.put("selectedHotspot", selectedHotspot);
        hotspotVerificationData.put("selectedHotspotPwd", selectedHotspotPwd);
        hotspotVerificationData.put("selectedHotspotType", selectedHotspotType);
        
        return hotspotVerificationData;
        
	}
	
	
	//parse only the raw data -> BRZ:S:<ssid>;T:<type>;P:<password>;PO:<port>;
	public HashMap<String, String> parseQRCodeRawValue(String q) {
		
		// For BRZ:S:home;T:WPA;P:a:b;PO:8080; the parts are BRZ:S:home, T:WPA, P:a:b and PO:8080.
		String brzScheme[] = q.split(";");
		
		selectedHotspot = brzScheme[0].split(":")[2].trim(); // BRZ:S:<ssid>
		
		// A limit of 2 keeps colons inside the password, so P:a:b gives a:b, while P: or a bare P
		// gives an empty password.
		String password[] = brzScheme[2].split(":", 2);
		
		if (password.length == 2) {
			selectedHotspotPwd = password[1].trim();
		} else {
			selectedHotspotPwd = "";
		}
		
		String type[] = brzScheme[1].split(":");
		
		selectedHotspotType = type[1].trim();
		
		String commPort[] = brzScheme[3].split(":");
		
		communicationPort = commPort[1].trim();
        
        HashMap hotspotVerificationData = new HashMap();
        hotspotVerificationData.put("selectedHotspot", selectedHotspot);
        hotspotVerificationData.put("selectedHotspotPwd", selectedHotspotPwd);
        hotspotVerificationData.put("selectedHotspotType", selectedHotspotType);
        hotspotVerificationData.put("communicationPort", ""+communicationPort);
		
		return hotspotVerificationData;
		
	}

	
	
}
