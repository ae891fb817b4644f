/*
 * Runs a LAN handshake with a peer device and records the details the peer reports about itself.
 * sendHandshakeRequestForDevice is the entry point: it builds a padded request and queues it on a
 * small thread pool, so the caller returns at once. The pooled task opens a TCP socket and reads
 * the reply until the peer closes the stream. If the reply is a response/deviceHandShake object,
 * it passes the peer's address, ports, name, MAC and OS to MyDevices tagged "Intranet". Failures
 * are logged or printed and never reach the caller.
 */
package ixdeno.client.handler;

import ixdeno.client.devices.MyDevices;
import ixdeno.client.log.Log;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.utils.Global;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class IntranetMessageHandlerActionForDevice {
	public static IntranetMessageHandlerActionForDevice SINGLETON = new IntranetMessageHandlerActionForDevice();
	
	/**
	 * With two threads, at most two handshakes run at once, and later submissions wait in the
	 * pool's queue.
	 */
	private final ExecutorService handshakeForDeviceExecutorService = Executors.newFixedThreadPool(2);

	private IntranetMessageHandlerActionForDevice() {
		
	}

	/**
	 * The host is resolved and the port parsed inside the pooled task, so a bad port string only
	 * prints a stack trace on the worker thread.
	 */
	void sendHandshakeRequestForDevice(String deviceName, String hostInetAddressStr, String beamMetaServerPortStr) {
		Runnable sendHandshake = new Runnable() {			
			@Override
			public void run() {			
				try {
					StringBuilder msgToSend = new StringBuilder(DataSendUtil.getStringFor_handshakeRequestForDevice());
					
					// pad the message with spaces to a fixed length
					int msgByteLength = 1000;					
					// The length is counted in chars: a 120-char request gets 880 spaces to reach
					// 1000. A longer request is left as it is, not cut.
					while(msgToSend.length() < msgByteLength) {
						msgToSend.append(" ");
					}
					
					byte[] buffer = msgToSend.toString().getBytes();
					
					InetAddress beamMetaServerInetAddress = InetAddress.getByName(hostInetAddressStr);
					int beamMetaServerPort = Integer.parseInt(beamMetaServerPortStr);
					
					sendHandshake(deviceName, beamMetaServerInetAddress, beamMetaServerPort, buffer);

				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		handshakeForDeviceExecutorService.submit(sendHandshake);
	}
	

	private void sendHandshake(String deviceName, InetAddress beamMetaServerInetAddress, int beamMetaServerPort, byte[] buffer) throws Exception {
		Socket socket = null;
		try {
			Log.addLogEntryWithSysout("IntranetMessageHandlerActionForDevice -> sendHandshake -> beamMetaServerInetAddress|beamMetaServerPort: " + beamMetaServerInetAddress + "|" + beamMetaServerPort);
			socket = new Socket();
			// The same timeout bounds the connect and each blocking read below.
			socket.connect(new InetSocketAddress(beamMetaServerInetAddress, beamMetaServerPort), Global.SOCKET_TIMEOUT_HANDSHAKE);
			socket.setSoTimeout(Global.SOCKET_TIMEOUT_HANDSHAKE);
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
			
			bos.write(buffer, 0, buffer.length);	
			bos.flush();
			
			BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());

			int read = 0;
			byte[] readBuffer = new byte[1024];
			StringBuilder sb = new StringBuilder();
			// The loop ends only at end of stream, so the peer must close its side. A peer that
			// stays silent past the read timeout throws SocketTimeoutException, which the catch
			// below logs as a failed send.
			while((read = bis.read(readBuffer)) != -1) {
				sb.append(new String(readBuffer, 0, read));
			}
			String responseMsg = sb.toString();
			
			JsonObject json = getJsonObjectFromStr(responseMsg);
			// An unparseable reply ends the handshake quietly, and the finally block still closes
			// the socket.
			if(json == null) { return; }
			
			// get returns a JsonValue, and toString of a JSON string keeps its quotes, so the
			// quotes are stripped below. A missing key gives null here, and the resulting
			// NullPointerException is logged by the catch below.
			String type = json.get("type").toString();
			String action = json.get("action").toString();
			
			type = type.replaceAll("\"", "");
			action = action.replaceAll("\"", "");
			if(type.equalsIgnoreCase("response") && action.equalsIgnoreCase("deviceHandShake")) {
				updateMapBasedOnDeviceHandshakeResponse(type, action, json);
			} 
	
		} catch(Exception e) {
			Log.addLogEntryWithSysout(new Date() + "\t IntranetMessageHandlerActionForDevice -> sendHandshake -> Could not send handshake through LAN: " + deviceName + "|" + beamMetaServerInetAddress + "/" + beamMetaServerPort);
			Log.logException(e);
		} finally {
			// Runs on every path, including the early return and exceptions, so each handshake
			// closes its own socket.
			if(socket != null) {
				try { socket.close(); } catch(IOException e) { Log.logException(e); }
			}
		}
	}
	
	/**
	 * Returns null instead of throwing for any reader failure, such as empty text or a top-level
	 * array.
	 */
	private JsonObject getJsonObjectFromStr(String jsonStr) {
		JsonReader reader = null;
		try {			 
			reader = Json.createReader(new StringReader(jsonStr));
			JsonObject json = reader.readObject();
			return json;
			
		} catch(Throwable tt) {
			tt.printStackTrace();
		} finally {
			if(reader != null) {
				reader.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Each of the six keys must be present, or the NullPointerException goes up to sendHandshake's
	 * catch. Using toString accepts both JSON strings and numbers: a port sent as 8080 or as
	 * "8080" both end up as 8080.
	 */
	private void updateMapBasedOnDeviceHandshakeResponse(String type, String action, JsonObject json) {
		String ipAddress = json.get("ipAddress").toString();
		String deviceName = json.get("deviceName").toString();
		String macAddress = json.get("macAddress").toString();
		String os = json.get("OS").toString();
		
		String beamMetaServerPort = json.get("beamMetaServerPort").toString();
		String httpdCommunicationPort = json.get("httpdCommunicationPort").toString();
		
		ipAddress = ipAddress.replaceAll("\"", "");
		deviceName = deviceName.replaceAll("\"", "");
		macAddress = macAddress.replaceAll("\"", "");
		os = os.replaceAll("\"", "");
		beamMetaServerPort = beamMetaServerPort.replaceAll("\"", "");
		httpdCommunicationPort = httpdCommunicationPort.replaceAll("\"", "");
		
		Log.addLogEntryWithSysout("Getting handShake response from : " 
				+ type + "|" 
				+ action + "|" 
				+ ipAddress + "|" 
				+ deviceName + "|" 
				+ macAddress + "|" 
				+ os + "|"
				+ beamMetaServerPort + "|" 
				+ httpdCommunicationPort);		

		// The IP stored is the one the peer reports in its JSON, not the address the socket
		// connected to.
		MyDevices.SINGLETON.updateDeviceDetailsWithIpMap(ipAddress, beamMetaServerPort, httpdCommunicationPort, deviceName, macAddress, os, "Intranet");
	}	
	
}
