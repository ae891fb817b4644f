package ixdeno.client.utils;

import ixdeno.client.log.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;

/**
 * The two ports this device serves on: NanoHTTPD (file data) and the beam meta server (JSON
 * messages). Peers learn them from the handshake and the connection details messages.
 */
public class FreePorts {

	public static FreePorts SINGLETON = new FreePorts();

	//used as they are when no free port can be picked
	public int httpdCommunicationPort = 2001;
	public int beamMetaServerPort = 2002;

	private FreePorts() {

	}

	/**
	 * Picks the two ports before it returns (the system properties "ixdeno.httpdPort" and
	 * "ixdeno.beamPort" when set, else free ones), then starts NanoHTTPD on the httpd port. The beam
	 * meta server is started by the explorer view (FileServer.initBeamMetaServer).
	 */
	public void getFreePortsAndStartNanoHTTPDServer() {
		String httpdPortProperty = System.getProperty("ixdeno.httpdPort");
		String beamPortProperty = System.getProperty("ixdeno.beamPort");

		ServerSocket httpdSocket = null;
		ServerSocket beamSocket = null;
		try {
			//both are held open until both are picked, so they differ
			if (httpdPortProperty != null) {
				httpdCommunicationPort = Integer.parseInt(httpdPortProperty.trim());
			} else {
				httpdSocket = new ServerSocket(0);
				httpdCommunicationPort = httpdSocket.getLocalPort();
			}
			if (beamPortProperty != null) {
				beamMetaServerPort = Integer.parseInt(beamPortProperty.trim());
			} else {
				beamSocket = new ServerSocket(0);
				beamMetaServerPort = beamSocket.getLocalPort();
			}
		} catch (Exception e) {
			Log.logException(e);
		} finally {
			closeQuietly(httpdSocket);
			closeQuietly(beamSocket);
		}
		Log.addLogEntryWithSysout(new Date() + "\t FreePorts: httpdCommunicationPort: " + httpdCommunicationPort + ", beamMetaServerPort: " + beamMetaServerPort);

		Util.runHttpdServer();

		Global.FREE_PORTS_INITIALIZED = true;
	}

	private void closeQuietly(ServerSocket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
