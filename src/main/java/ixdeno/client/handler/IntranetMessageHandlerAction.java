/*
 * Sends JSON text requests to peer devices over short-lived TCP connections and, for some of them,
 * reads the whole reply, parses it and passes it to other shared handlers. Most public entry
 * points wrap the work in a task on one of three fixed thread pools, so the caller returns at
 * once, while checkIfFileOrFolderExists and writeResponseBackToClientSocket run on the caller's
 * thread. Each private worker opens a new socket with a connect timeout from Global, writes and
 * flushes the request, and may read to end of stream and dispatch on the reply's "type" and
 * "action". Every worker closes its socket in a finally block. Failures are logged or printed and
 * not passed back to the caller.
 */
package ixdeno.client.handler;

import ixdeno.client.devices.DeviceExplorerActivityUtil;
import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.log.Log;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.session.ReceiveSession;
import ixdeno.client.session.SessionManager;
import ixdeno.client.utils.Global;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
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

public class IntranetMessageHandlerAction {
	
	/**
	 * Shared instance holding the three pools; the constructor is private, so every caller goes
	 * through this field and shares the same threads.
	 */
	public static IntranetMessageHandlerAction SINGLETON = new IntranetMessageHandlerAction();
	
	/**
	 * File-system requests run here, at most three at a time; further tasks wait in the pool's
	 * unbounded queue.
	 */
	private final ExecutorService fileSystemExecutorService = Executors.newFixedThreadPool(3);
	/**
	 * Merge-and-acknowledge tasks get their own two threads, so a long merge does not hold up
	 * file-system requests.
	 */
	private final ExecutorService mergeExecutorService = Executors.newFixedThreadPool(2);
	/**
	 * Online-status sends use a separate pool of two threads, so unreachable peers waiting on
	 * connect do not delay file-system or merge work.
	 */
	private final ExecutorService deviceStatusExecutorService = Executors.newFixedThreadPool(2);
	
	private IntranetMessageHandlerAction() {
		
	}
	
	/**
	 * Returns immediately; the submitted task pads the request with spaces to at least 1000
	 * characters, for example 40 characters plus 960 spaces, then fetches and handles the reply. A
	 * request already 1000 characters or longer is sent unchanged at full length.
	 */
	public void sendRequestToPeer_forGetFileSystemOfDevice(final InetAddress hostInetAddress, final String hostBeamMetaServerPortStr, 
			final String request) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					String reqObj = request;
					// Appends one space per pass; bytes come from the platform default charset, so
					// non-ASCII text can make the byte count exceed the character count.
					while (reqObj.length() < 1000) {
						reqObj += " ";
					}
					byte[] headerDataBytes = reqObj.getBytes();
					
					// A non-numeric port string throws NumberFormatException here, which is caught
					// and printed below before any connection is attempted.
					int hostBeamMetaServerPort = Integer.parseInt(hostBeamMetaServerPortStr);
					IntranetMessageHandlerAction.this.getDeviceFileSystemForDevice(hostInetAddress, hostBeamMetaServerPort, headerDataBytes);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		fileSystemExecutorService.submit(task);
	}
	
	/**
	 * Blocks the pool thread for the whole exchange: connect, send the padded header, read the
	 * reply until the peer closes its side, parse it, then dispatch.
	 */
	private void getDeviceFileSystemForDevice(final InetAddress hostInetAddress, final int hostBeamMetaServerPort, final byte[] headerDataBytes) throws Exception {
		Socket clientEndPointSocket = null;
		try {
			Log.addLogEntryWithSysout("IntranetMessageHandlerAction -> "
					+ "getDeviceFileSystemForDevice -> hostInetAddress: " + hostInetAddress + ", hostBeamMetaServerPort: " + hostBeamMetaServerPort);
			clientEndPointSocket = new Socket();
			// Only the connect step has a timeout here; no read timeout is set, so the read loop
			// below waits as long as the peer keeps the connection open.
			clientEndPointSocket.connect(new InetSocketAddress(hostInetAddress, hostBeamMetaServerPort), Global.SOCKET_TIMEOUT_CONNECTION_ESTABLISHER);
			BufferedOutputStream socketOutputStream = new BufferedOutputStream(clientEndPointSocket.getOutputStream());
			socketOutputStream.write(headerDataBytes, 0, headerDataBytes.length);
			socketOutputStream.flush();
			BufferedInputStream bis = new BufferedInputStream(clientEndPointSocket.getInputStream());
			byte[] receiveDataBuffer = new byte[1024];
			int numBytesRead = 0;
			ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
			// Reads until end of stream, so the reply ends only when the peer closes or shuts down
			// its output; the whole reply is held in memory with no size limit.
			while ((numBytesRead = bis.read(receiveDataBuffer)) != -1) {
				dataBytes.write(receiveDataBuffer, 0, numBytesRead);
			}
			String data = new String(dataBytes.toByteArray());
			JsonObject jsonObject = this.getJsonObjectFromStr(data);
			// getJsonObjectFromStr returns null when the text is not a JSON object, for example an
			// empty reply; such replies are dropped without further logging.
			if (jsonObject == null) {
				return;
			}
			// get(...).toString() gives JSON text, so string values keep their quotes and the next
			// lines strip every double quote. A missing key makes get return null, and the
			// NullPointerException lands in the catch below.
			String type = jsonObject.get("type").toString();
			String action = jsonObject.get("action").toString();
			type = type.replaceAll("\"", "");
			action = action.replaceAll("\"", "");
			// Only a response carrying this action reaches the explorer handler; any other valid
			// JSON reply is ignored.
			if (type.equalsIgnoreCase("response") && action.equalsIgnoreCase("putFileSystemOfDevice")) {
				DeviceExplorerActivityUtil.SINGLETON.handle_putFileSystemOfDevice(jsonObject);
			}
		} catch (Exception e) {
			// Parse errors, missing keys and handler failures also end up here and print the same
			// timed-out message; nothing is rethrown even though the method declares throws
			// Exception.
			Log.logException(e);
			System.out.println("Connection timed out. Could not get the file system of selected user");
		} finally {
			// Closing the socket also closes both buffered streams opened on it.
			if (clientEndPointSocket != null) {
				try {
					clientEndPointSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same pattern as sendRequestToPeer_forGetFileSystemOfDevice on the same three-thread pool,
	 * but the reply goes to the child file-system handler.
	 */
	public void sendRequestToPeer_forGetChildFileSystemOfDevice(final InetAddress hostInetAddress, final String hostBeamMetaServerPortStr, 
			final String request) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					String reqObj = request;
					while (reqObj.length() < 1000) {
						reqObj += " ";
					}
					byte[] headerDataBytes = reqObj.getBytes();
					
					int hostBeamMetaServerPort = Integer.parseInt(hostBeamMetaServerPortStr);
					IntranetMessageHandlerAction.this.getChildFileSystemForDevice(hostInetAddress, hostBeamMetaServerPort, headerDataBytes);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		fileSystemExecutorService.submit(task);
	}
	
	/**
	 * Follows the same steps as getDeviceFileSystemForDevice; only the expected action, the
	 * handler and the printed error message differ.
	 */
	private void getChildFileSystemForDevice(final InetAddress hostInetAddress, final int hostBeamMetaServerPort, final byte[] headerDataBytes) throws Exception {
		Socket clientEndPointSocket = null;
		try {
			Log.addLogEntryWithSysout("IntranetMessageHandlerAction -> "
					+ "getChildFileSystemForDevice -> hostInetAddress: " + hostInetAddress + ", hostBeamMetaServerPort: " + hostBeamMetaServerPort);
			clientEndPointSocket = new Socket();
			clientEndPointSocket.connect(new InetSocketAddress(hostInetAddress, hostBeamMetaServerPort), Global.SOCKET_TIMEOUT_CONNECTION_ESTABLISHER);
			BufferedOutputStream socketOutputStream = new BufferedOutputStream(clientEndPointSocket.getOutputStream());
			socketOutputStream.write(headerDataBytes, 0, headerDataBytes.length);
			socketOutputStream.flush();
			BufferedInputStream bis = new BufferedInputStream(clientEndPointSocket.getInputStream());
			byte[] receiveDataBuffer = new byte[1024];
			int numBytesRead = 0;
			ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
			while ((numBytesRead = bis.read(receiveDataBuffer)) != -1) {
				dataBytes.write(receiveDataBuffer, 0, numBytesRead);
			}
			String data = new String(dataBytes.toByteArray());
			JsonObject jsonObject = this.getJsonObjectFromStr(data);
			if (jsonObject == null) {
				return;
			}
			String type = jsonObject.get("type").toString();
			String action = jsonObject.get("action").toString();
			type = type.replaceAll("\"", "");
			action = action.replaceAll("\"", "");
			if (type.equalsIgnoreCase("response") && action.equalsIgnoreCase("putChildFileSystem")) {
				DeviceExplorerActivityUtil.SINGLETON.handle_putChildFileSystemOfDevice(jsonObject);
			}
			
		} catch (Exception e) {
			Log.logException(e);
			System.out.println(e.getMessage());
		} finally {
			if (clientEndPointSocket != null) {
				try {
					clientEndPointSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Runs on the caller's thread and blocks until the peer closes the connection. It expects
	 * headerDataBytes already padded, since it sends them as given.
	 */
	public void checkIfFileOrFolderExists(final InetAddress hostInetAddress, final int hostBeamMetaServerPort, 
			final byte[] headerDataBytes, final String macAddressOfSender) throws Exception {
		Socket clientEndPointSocket = null;
		try {
			Log.addLogEntryWithSysout("IntranetMessageHandlerAction -> checkIfFileOrFolderExists -> hostInetAddress: " + hostInetAddress + ", hostBeamMetaServerPort: " + hostBeamMetaServerPort);
			clientEndPointSocket = new Socket();//Intranet
			clientEndPointSocket.connect(new InetSocketAddress(hostInetAddress, hostBeamMetaServerPort), Global.SOCKET_TIMEOUT_CONNECTION_ESTABLISHER);
			BufferedOutputStream socketOutputStream = new BufferedOutputStream(clientEndPointSocket.getOutputStream());
			socketOutputStream.write(headerDataBytes, 0, headerDataBytes.length);
			socketOutputStream.flush();
			BufferedInputStream bis = new BufferedInputStream(clientEndPointSocket.getInputStream());
			byte[] receiveDataBuffer = new byte[1024];
			int numBytesRead = 0;
			ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
			while ((numBytesRead = bis.read(receiveDataBuffer)) != -1) {
				dataBytes.write(receiveDataBuffer, 0, numBytesRead);
				
			}
			String data = new String(dataBytes.toByteArray());
			JsonObject jsonObject = this.getJsonObjectFromStr(data);
			if (jsonObject == null) {
				return;
			}
			String type = jsonObject.get("type").toString();
			String action = jsonObject.get("action").toString();
			type = type.replaceAll("\"", "");
			action = action.replaceAll("\"", "");
			if (type.equalsIgnoreCase("response") && action.equalsIgnoreCase("checkIfFileOrFolderExists")) {
				// getInt throws if overwriteStatus is missing or not a number, which skips the
				// status write below and prints the timed-out message.
				int overwriteStatus = jsonObject.getInt("overwriteStatus");
				String targetDirPathToPaste = jsonObject.get("targetDirPathToPaste").toString();
				String srcDirPathToCopyFrom = jsonObject.get("srcDirPathToCopyFrom").toString();
				String copiedFileFolderName = jsonObject.get("copiedFileFolderName").toString();
				String macAddress = jsonObject.get("macAddress").toString();
				// getString returns the value without quotes, so the later quote strip on OS
				// changes nothing unless the value itself contains quotes; a non-string value
				// throws ClassCastException.
				String OS = jsonObject.getString("OS");
				targetDirPathToPaste = targetDirPathToPaste.replaceAll("\"", "");
				srcDirPathToCopyFrom = srcDirPathToCopyFrom.replaceAll("\"", "");
				copiedFileFolderName = copiedFileFolderName.replaceAll("\"", "");
				macAddress = macAddress.replaceAll("\"", "");
				OS = OS.replaceAll("\"", "");
				Log.addLogEntryWithSysout(type + "|" + action + "|" + targetDirPathToPaste + "|" + srcDirPathToCopyFrom 
						+ "|" + copiedFileFolderName + "|" + overwriteStatus + "|" + macAddress);
				// Passes both the MAC address from the peer's reply and the caller's
				// macAddressOfSender, plus the peer's overwrite decision, on to the transfer
				// layer.
				FileTransferImpl.SINGLETON.writeOrOverwriteStatus(OS, macAddress, targetDirPathToPaste, srcDirPathToCopyFrom,
						copiedFileFolderName, overwriteStatus, macAddressOfSender); 
			}
		
		} catch (Exception e) {
			Log.logException(e);
			System.out.println("Connection timed out. Could not check if file exists @remote");
		} finally {
			if (clientEndPointSocket != null) {
				try {
					clientEndPointSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Submits a task to the merge pool. The task asks SessionManager to merge the received chunks,
	 * builds a status message padded to at least 1000 characters, sends it to the sender, and then
	 * updates the local transfer status.
	 */
	public void mergeFileDataReceivedInChunksAndAcknowledge(final String uuidStr, final String hostIPAddress, final int hostBeamMetaServerPort) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					boolean receivedTransferCompleted_Merge_Intranet = SessionManager.SINGLETON.receivedTransferCompleted_Merge_Intranet(uuidStr);
					String mergeStatus = DataSendUtil.getStringFor_mergeStatus(uuidStr, receivedTransferCompleted_Merge_Intranet);
					StringBuilder mergeStatusBuilder = new StringBuilder(mergeStatus);
					while (mergeStatusBuilder.length() < 1000) {
						mergeStatusBuilder.append(" ");
					}
					mergeStatus = mergeStatusBuilder.toString();
					byte[] mergeStatusBytes = mergeStatus.getBytes();
					// An unknown host throws before sending, which also skips the local status
					// update, because both steps sit in the same try block.
					InetAddress hostInetAddress = InetAddress.getByName(hostIPAddress);
					IntranetMessageHandlerAction.this.sendMergeStatusToSender_withNoResponse(hostInetAddress, 
							hostBeamMetaServerPort, mergeStatusBytes);
					// Still runs when the send fails, because
					// sendMergeStatusToSender_withNoResponse catches its own errors; the local
					// status then reflects only the merge result.
					IntranetMessageHandlerAction.this.updateTransferStatus(uuidStr, receivedTransferCompleted_Merge_Intranet);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		mergeExecutorService.submit(task);
	}
	
	/**
	 * Builds a status line from the session's folder name. For example, "report" with mergeStatus
	 * true gives "Successfully received report", otherwise "Failed to receive report". A missing
	 * session throws NullPointerException, which is caught and printed.
	 */
	private void updateTransferStatus(String uuidStr, boolean mergeStatus) {
		try {
			ReceiveSession session = SessionManager.SINGLETON.getReceiveSession(uuidStr);
			String targetDirPathToPasteTo = session.targetDirPathToPasteTo;
			String fileFolderName = session.fileFolderName;
			long dataSize = session.dataSize;
			String status = "Failed to receive " + fileFolderName;
			if (mergeStatus) {
				status = "Successfully received " + fileFolderName;
			}
			FileTransferImpl.SINGLETON.updateTransferStatusLocal(targetDirPathToPasteTo, fileFolderName, status);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends without waiting for a reply: it writes, flushes and closes at once, so the peer learns
	 * of the result only if it reads before the close.
	 */
	private void sendMergeStatusToSender_withNoResponse(final InetAddress hostInetAddress, final int hostBeamMetaServerPort, 
			final byte[] mergeStatusMetaDataBytes) throws Exception {
		Socket clientEndPointSocket = null;
		try {
			Log.addLogEntryWithSysout("IntranetMessageHandlerAction -> "
					+ "sendMergeStatusToSender_withNoResponse -> hostInetAddress: " + hostInetAddress + ", hostBeamMetaServerPort: " + hostBeamMetaServerPort);
			clientEndPointSocket = new Socket();
			clientEndPointSocket.connect(new InetSocketAddress(hostInetAddress, hostBeamMetaServerPort), Global.SOCKET_TIMEOUT_CONNECTION_ESTABLISHER);
			BufferedOutputStream socketOutputStream = new BufferedOutputStream(clientEndPointSocket.getOutputStream());
			socketOutputStream.write(mergeStatusMetaDataBytes, 0, mergeStatusMetaDataBytes.length);
			socketOutputStream.flush();
			
		} catch (Exception e) {
			Log.logException(e);
			System.out.println("Connection timed out. Could not send merge status to sender");
		} finally {
			if (clientEndPointSocket != null) {
				try {
					clientEndPointSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Unlike the other file-system entry points, padding happens on the caller's thread before
	 * submitting; the port is still parsed inside the task.
	 */
	public void sendRequestToPeer_forRequestForRemoteFileSystem(final String request, String macAddressOfLocalMachine, 
			final InetAddress hostInetAddress,
			final String hostBeamMetaServerPortStr) {
		String reqObj = request;
		while (reqObj.length() < 1000) {
			reqObj += " ";
		}
		final byte[] headerDataBytes = reqObj.getBytes();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					int hostBeamMetaServerPort = Integer.parseInt(hostBeamMetaServerPortStr);
					IntranetMessageHandlerAction.this.sendRequestToPeerForFileSystem_withNoResponse(hostInetAddress, hostBeamMetaServerPort, headerDataBytes);	
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		fileSystemExecutorService.submit(task);
	}
	
	/**
	 * Sends without waiting for a reply, like sendMergeStatusToSender_withNoResponse. The peer is
	 * expected to answer over a separate connection, if at all.
	 */
	private void sendRequestToPeerForFileSystem_withNoResponse(final InetAddress hostInetAddress, final int hostBeamMetaServerPort, 
			final byte[] headerDataBytes) throws Exception {
		Socket clientEndPointSocket = null;
		try {
			Log.addLogEntryWithSysout("IntranetMessageHandlerAction -> "
					+ "sendRequestToPeerForFileSystem_withNoResponse -> hostInetAddress: " + hostInetAddress + ", hostBeamMetaServerPort: " + hostBeamMetaServerPort);
			clientEndPointSocket = new Socket();
			clientEndPointSocket.connect(new InetSocketAddress(hostInetAddress, hostBeamMetaServerPort), Global.SOCKET_TIMEOUT_CONNECTION_ESTABLISHER);
			BufferedOutputStream socketOutputStream = new BufferedOutputStream(clientEndPointSocket.getOutputStream());
			socketOutputStream.write(headerDataBytes, 0, headerDataBytes.length);
			socketOutputStream.flush();
			
		} catch (Exception e) {
			Log.logException(e);
			System.out.println("Connection timed out. Could not send request to remote user to get file system");
		} finally {
			if (clientEndPointSocket != null) {
				try {
					clientEndPointSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Package-private entry point on the device-status pool; it pads and parses the port inside
	 * the task, like the file-system requests.
	 */
	void sendRequestToPeer_forOnlineStatus(final String requestDevicename, final InetAddress hostInetAddress, 
			final String hostBeamMetaServerPortStr, final String reqObj) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					String request = reqObj;
					while (request.length() < 1000) {
						request += " ";
					}
					byte[] headerDataBytes = request.getBytes();
					int hostBeamMetaServerPort = Integer.parseInt(hostBeamMetaServerPortStr);
					IntranetMessageHandlerAction.this.sendOnlineStatusToDevice_withNoResponse(requestDevicename, hostInetAddress, hostBeamMetaServerPort, headerDataBytes);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		this.deviceStatusExecutorService.submit(task);
	}
	
	private void sendOnlineStatusToDevice_withNoResponse(final String requestDevicename, final InetAddress hostInetAddress, final int hostBeamMetaServerPort, 
			final byte[] headerDataBytes) throws Exception {
		Socket clientEndPointSocket = null;
		try {
			clientEndPointSocket = new Socket();
			// Uses Global.SOCKET_TIMEOUT_HANDSHAKE rather than the connection-establisher timeout
			// that the other workers use.
			clientEndPointSocket.connect(new InetSocketAddress(hostInetAddress, hostBeamMetaServerPort), Global.SOCKET_TIMEOUT_HANDSHAKE);
			BufferedOutputStream socketOutputStream = new BufferedOutputStream(clientEndPointSocket.getOutputStream());
			socketOutputStream.write(headerDataBytes, 0, headerDataBytes.length);
			socketOutputStream.flush();
		} catch (Exception e) {
			// Failures here only print a timestamped line with device, address and port; they do
			// not go through Log.
			System.out.println(new Date() + "\t Could not send online status through Intranet: " +
					requestDevicename + "|" + hostInetAddress + "|" + hostBeamMetaServerPort);
		} finally {
			if (clientEndPointSocket != null) {
				try {
					clientEndPointSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Writes the response unpadded on a socket accepted elsewhere. Closing the buffered stream
	 * closes the socket's output stream, and in java.net.Socket that closes the socket itself, so
	 * the caller cannot use it afterwards. Errors are printed, not thrown.
	 */
	public void writeResponseBackToClientSocket(Socket clientEndPointSocket, String response) {
		byte[] headerDataBytes = response.getBytes();
		try {
			BufferedOutputStream socketOutputStream = new BufferedOutputStream(clientEndPointSocket.getOutputStream());
			socketOutputStream.write(headerDataBytes, 0, headerDataBytes.length);
			socketOutputStream.flush();
			socketOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null instead of throwing when the text is not a single JSON object, because even
	 * Throwable is caught. Trailing padding spaces are whitespace and do not affect parsing.
	 */
	private JsonObject getJsonObjectFromStr(String data) {
		JsonObject jsonObj = null;
		JsonReader jsonReader = null;
		try {
			jsonReader = Json.createReader(new StringReader(data));
			jsonObj = jsonReader.readObject();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (jsonReader != null) {
				jsonReader.close();
			}
		}
		return jsonObj;
	}

}
