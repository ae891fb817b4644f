/*
 * Holds shared, mutable settings for a beam connection in one public instance. These are the
 * remote address, the meta-server and HTTP communication ports (2001 and 2002 by default), network
 * naming values, whether the meta server runs, and a completed-transfer status code.
 */
package ixdeno.client.beam;

import java.net.InetAddress;

public class HotspotUtil {
    
    public static HotspotUtil SINGLETON = new HotspotUtil();
    
    public String SELF_CIRCLE_ANDROID_DEVICE_NAME = null;
    
    public InetAddress remoteInetAddress = null;
    
    public int remoteMetaServerPort = 2001;
    public int remoteHttpdCommunicationPort = 2002;
    
    public String BEAM_NETWORK = "NA";
    public String BEAM_NETWORK_PASSWORD = "BEAM_NETWORK_PASSWORD_HERE";
    public String BEAM_PREFIX = "brz-";
    
    public boolean BEAM_META_SERVER_RUNNING = false;
    
    public final short TRANSFER_STATUS_COMPLETED = 2;
    
    
    private HotspotUtil() {
        
    }
}
