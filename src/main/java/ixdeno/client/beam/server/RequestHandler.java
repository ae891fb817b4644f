/*
 * Handles each JSON message the meta server receives and answers, where needed, on the same
 * socket. parseRequest strips quotes from string values and dispatches on the type and action
 * pair. The branches cover handshakes and pings, file-system browsing, transfer metadata and
 * completion, merge and status notices, HTTP download start, and clipboard exchange. Replies sent
 * through this class's own writer are padded and then close the socket, so such a connection
 * carries a single reply. Session, transfer and wake-lock state lives in SessionManager,
 * FileTransferImpl and WakeLockImpl, which these branches update.
 */
package ixdeno.client.beam.server;

import ixdeno.client.beam.client.FileHandlerBeam;
import ixdeno.client.clipboard.ClipboardImpl;
import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.devices.MyDevices;
import ixdeno.client.handler.IntranetMessageHandlerAction;
import ixdeno.client.handler.MyDevicesStatusHandler;
import ixdeno.client.http.DownloadManagerHttpd;
import ixdeno.client.log.Log;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.service.comm.RequestUtil;
import ixdeno.client.session.SendSession;
import ixdeno.client.session.SessionManager;
import ixdeno.client.utils.EncryptionUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;
import ixdeno.client.wakelock.WakeLockImpl;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class RequestHandler {

    public static RequestHandler SINGLETON = new RequestHandler();

    private RequestHandler() {

    }

    /**
     * Decodes the bytes with the platform default charset and parses them as one JSON object. Text
     * that is not a JSON object is logged and dropped without a reply, and this method leaves the
     * socket open in that case. type and action are matched ignoring case, and a message that
     * matches no branch gets no reply.
     */
    void parseRequest(byte[] dataReceived, Socket currentClientSocket) throws IOException {

        // trim removes surrounding whitespace, such as the space padding that a writer like the
        // one below adds up to 1000 characters.
        String parsedResponseString = new String(dataReceived, 0, dataReceived.length).trim();

        JsonReader jsonReader = Json.createReader(new StringReader(parsedResponseString));
        if (jsonReader == null) {
            return;
        }

        JsonObject jsonObject = null;
        try {
            jsonObject = jsonReader.readObject();
        } catch (Throwable t) {
            t.printStackTrace();
            return;
        }

        // type and action must be present, since a missing key makes get return null and toString
        // throw. toString of a JSON string yields it with quotes, such as "request", hence the
        // stripping below.
        String typeString = jsonObject.get("type").toString();
        String actionString = jsonObject.get("action").toString();
        String type = typeString.replaceAll("\"", "");
        String action = actionString.replaceAll("\"", "");

        jsonReader.close();

        if (type.equalsIgnoreCase("request") && action.equalsIgnoreCase("deviceHandShake")) {
            updateMapBasedOnHandshakeRequest(currentClientSocket, jsonObject);
        } else if (type.equalsIgnoreCase("pingRequest") && action.equalsIgnoreCase("onlineStatus")) {

            // deviceName goes through toString and needs its quotes stripped, while getString
            // already returns unquoted text.
            String deviceNameString = jsonObject.get("deviceName").toString();
            String macAddressStr = jsonObject.getString("macAddress");
            String ipAddressStr = jsonObject.getString("ipAddress");
            String osStr = jsonObject.getString("os");

            String deviceName = deviceNameString.replaceAll("\"", "");
            MyDevicesStatusHandler.SINGLETON.handlePingRequest(macAddressStr, deviceName, ipAddressStr, osStr, "Intranet");

        } else if (type.equalsIgnoreCase("request") && action.equalsIgnoreCase("checkForFreeReqRespPort_Intranet")) {

            // Answers with this device's free ports through IntranetMessageHandlerAction's writer
            // rather than the one in this class.
            String stringFor_FreePortRequest = ResponseSendUtil.getStringFor_FreePortRequest();
            //write back to same Socket as response
            IntranetMessageHandlerAction.SINGLETON.writeResponseBackToClientSocket(currentClientSocket, stringFor_FreePortRequest);

        } else if (type.equalsIgnoreCase("request") && action.equalsIgnoreCase("getFileSystemOfDevice")) {
            String nodeUUID = jsonObject.getString("nodeUUID");
            String fileSystemOfDevice = FileSystemHandler.SINGLETON.getFileSystemOfDevice(nodeUUID).toString();
            IntranetMessageHandlerAction.SINGLETON.writeResponseBackToClientSocket(currentClientSocket, fileSystemOfDevice);
        } else if (type.equalsIgnoreCase("request") && action.equalsIgnoreCase("getChildFileSystem")) {
            String chidFilesystem = FileSystemHandler.SINGLETON.getChildFileSystem(jsonObject).toString();
            IntranetMessageHandlerAction.SINGLETON.writeResponseBackToClientSocket(currentClientSocket, chidFilesystem);
        } else if (type.equalsIgnoreCase("request") && action.equalsIgnoreCase("checkIfFileOrFolderExists")) {
            String targetDirPathToPasteString = jsonObject.getString("targetDirPathToPaste");
            String srcDirPathToCopyFromString = jsonObject.getString("srcDirPathToCopyFrom");
            String copyFileFolderName = jsonObject.getString("copiedFileFolderName");
            String filetransferUUIDStr = jsonObject.getString("viewUUID");

            // The regex matches two consecutive backslashes and the replacement is a single
            // backslash. A path with doubled separators between folder names therefore ends up
            // with single ones.
            targetDirPathToPasteString = targetDirPathToPasteString.replaceAll("\\\\\\\\", "\\\\");
            srcDirPathToCopyFromString = srcDirPathToCopyFromString.replaceAll("\\\\\\\\", "\\\\");

            // Replies through this class's writer, which pads the response and closes the socket.
            int isFileOrFolderExists = Util.checkIfFileOrFolderExists(targetDirPathToPasteString, copyFileFolderName);
            String stringResponse_IsFileExists = DataSendUtil.getStringFor_sendResponseIsFileExistOrOverwrite(filetransferUUIDStr, targetDirPathToPasteString, srcDirPathToCopyFromString, copyFileFolderName, isFileOrFolderExists).toString();
            //write back to same Socket as response
            writeResponseBackToClientSocket(currentClientSocket, stringResponse_IsFileExists);
        }
        //this block receives metadata of each file from sender
        else if (type.equalsIgnoreCase("request") && action.equalsIgnoreCase("fileTransferMetadataToRemote")) {
            // Receives the sender's metadata for one transfer. getString and getInt throw on a
            // missing or mistyped key. Only uriFromDocumentTreeStr is optional and stays null when
            // absent.
            String macAddressStr = jsonObject.get("macAddress").toString();
            String currentTransferSessionUID = jsonObject.getString("uuidStr");
            String targetDirPathToPasteTo = jsonObject.getString("destinationDir");
            String copyFileFolderName = jsonObject.getString("localFileName");
            String isFileOrFolder = jsonObject.getString("isFileOrFolder");
            String dataSizeStr = jsonObject.getString("dataSize");
            int noOfServers = jsonObject.getInt("noOfServers");
            int noOfClients = jsonObject.getInt("noOfClients");
            String secureOrInsecureString = jsonObject.get("secureOrInsecure").toString();
            String deviceName = jsonObject.get("deviceName").toString();
            String uriFromDocumentTreeStr = jsonObject.get("uriFromDocumentTreeStr") != null ? jsonObject.get("uriFromDocumentTreeStr").toString() : null;

            macAddressStr = macAddressStr.replaceAll("\"", "");
            currentTransferSessionUID = currentTransferSessionUID.replaceAll("\"", "");
            targetDirPathToPasteTo = targetDirPathToPasteTo.replaceAll("\"", "");
            copyFileFolderName = copyFileFolderName.replaceAll("\"", "");
            isFileOrFolder = isFileOrFolder.replaceAll("\"", "");
            dataSizeStr = dataSizeStr.replaceAll("\"", "");
            secureOrInsecureString = secureOrInsecureString.replaceAll("\"", "");
            uriFromDocumentTreeStr = uriFromDocumentTreeStr != null ? uriFromDocumentTreeStr.replaceAll("\"", "") : null;

            // dataSize arrives as a string and must hold a decimal long. A NumberFormatException
            // leaves parseRequest, and ClientTask then closes the socket without any
            // acknowledgement.
            long dataSize = Long.parseLong(dataSizeStr);

            // The wake lock for this session is taken before the space check, and
            // setupSessionAndAcknowledge releases it again when space is short.
            WakeLockImpl.SINGLETON.setWakeLock(true, currentTransferSessionUID);

            //setup session on the target device and write acknowledgement back to the sender device
            setupSessionAndAcknowledge(deviceName, macAddressStr, currentTransferSessionUID,
                    uriFromDocumentTreeStr, targetDirPathToPasteTo, copyFileFolderName,
                    isFileOrFolder, dataSize, noOfServers, noOfClients, secureOrInsecureString, currentClientSocket);
        } else if (type.equalsIgnoreCase("request") && action.equalsIgnoreCase("fileTransferCompletedToRemote")) {
            String currentTransferSessionUID = jsonObject.get("uuidStr").toString();
            String copyFileFolderName = jsonObject.getString("localFileName");
            String senderDevice_ipAddressString = jsonObject.get("ipAddress").toString();
            int senderDevice_beamMetaServerPort = jsonObject.getInt("beamMetaServerPort");

            copyFileFolderName = copyFileFolderName.replaceAll("\"", "");
            senderDevice_ipAddressString = senderDevice_ipAddressString.replaceAll("\"", "");
            currentTransferSessionUID = currentTransferSessionUID.replaceAll("\"", "");

            // The merging notice is written back first, so the sender has its reply before the
            // merge call for the received chunks is made.
            String stringFor_sendMergingNotificationToSender = DataSendUtil.getStringFor_sendMergingNotificationToSender(currentTransferSessionUID);
            IntranetMessageHandlerAction.SINGLETON.writeResponseBackToClientSocket(currentClientSocket, stringFor_sendMergingNotificationToSender);

            IntranetMessageHandlerAction.SINGLETON.mergeFileDataReceivedInChunksAndAcknowledge(currentTransferSessionUID, senderDevice_ipAddressString, senderDevice_beamMetaServerPort);

        } else if(type.equalsIgnoreCase("info") && action.equalsIgnoreCase("mergeSuccess")) {
            String deviceName = jsonObject.get("deviceName").toString();
            String uuidStr = jsonObject.get("uuidStr").toString();

            deviceName = deviceName.replaceAll("\"", "");
            uuidStr = uuidStr.replaceAll("\"", "");
            Log.addLogEntryWithSysout("TCP -> Successfully transferred to " + deviceName + " (" + uuidStr + ")");

            // The session's status line is updated first, and then SessionManager marks the send
            // for this uuid as finished. The failure branches below follow the same order.
            updateTransferStatus(uuidStr, "success");
            SessionManager.SINGLETON.transferSessionCompletedAtSender(uuidStr);
        } else if(type.equalsIgnoreCase("info") && action.equalsIgnoreCase("mergeFailed")) {
            String deviceName = jsonObject.get("deviceName").toString();
            String uuidStr = jsonObject.get("uuidStr").toString();

            deviceName = deviceName.replaceAll("\"", "");
            uuidStr = uuidStr.replaceAll("\"", "");
            Log.addLogEntryWithSysout("TCP -> Failed to transfer to " + deviceName + " (" + uuidStr + ")");

            updateTransferStatus(uuidStr, "failed");
            SessionManager.SINGLETON.transferSessionCompletedAtSender(uuidStr);
        } else if (type.equalsIgnoreCase("request") && action.equalsIgnoreCase("getRemoteFileData")) {

            String deviceName = jsonObject.get("deviceName").toString();
            deviceName = deviceName.replaceAll("\"", "");

            FileHandlerBeam.SINGLETON.handle_getDataRequest_Intranet(jsonObject, deviceName, "insecure");
        } else if (type.equalsIgnoreCase("info") && action.equalsIgnoreCase("statusMsg")) {
            String statusMsg = jsonObject.get("statusMsg").toString();
            String uuidStr = jsonObject.getString("uuidStr");

            statusMsg = statusMsg.replaceAll("\"", "");
            uuidStr = uuidStr.replaceAll("\"", "");

            Log.addLogEntryWithSysout(statusMsg);
            FileTransferImpl.SINGLETON.updateStatusMsgLocal(statusMsg);
        } else if (type.equalsIgnoreCase("dispatch") && action.equalsIgnoreCase("copyFromSrcDeviceToTargetDevice")) {
            FileHandlerBeam.SINGLETON.handle_dispatchRequestToSrcDeviceToTransferCopiedFilesToTargetDevice(jsonObject, "insecure");
        } else if (type.equalsIgnoreCase("request") && action.equalsIgnoreCase("startDownloadHttpd")) {
            String uuidStr = jsonObject.getString("uuidStr");
            uuidStr = uuidStr.replaceAll("\"", "");
            // The constructor is called only for its effect; the instance is not kept here.
            new DownloadManagerHttpd(uuidStr);
        } else if (type.equalsIgnoreCase("info") && action.equalsIgnoreCase("downloadFailedHttpd")) {
            String deviceName = jsonObject.get("deviceName").toString();
            String uuidStr = jsonObject.get("uuidStr").toString();

            deviceName = deviceName.replaceAll("\"", "");
            uuidStr = uuidStr.replaceAll("\"", "");
            Log.addLogEntryWithSysout("Httpd -> Failed to transfer to " + deviceName + " (" + uuidStr + ")");

            updateTransferStatus(uuidStr, "failed");
            SessionManager.SINGLETON.transferSessionCompletedAtSender(uuidStr);
        } else if(type.equalsIgnoreCase("request") && action.equalsIgnoreCase("getClipboardText")) {
            // Replies with the clipboard text that ClipboardImpl holds in memory.
            String responseStringFor_TheClipBoardTextOfDevice = RequestUtil.getStringFor_responseToGetClipBoardTextOfDevice(ClipboardImpl.SINGLETON.clipboardTextFromMemory).toString();
            IntranetMessageHandlerAction.SINGLETON.writeResponseBackToClientSocket(currentClientSocket, responseStringFor_TheClipBoardTextOfDevice);
        } else if(type.equalsIgnoreCase("response") && action.equalsIgnoreCase("getClipboardText")) {

            String encodedClipboardText = jsonObject.get("clipboardText").toString();
            encodedClipboardText = encodedClipboardText.replaceAll("\"", "");
            // The text arrives encoded and is decoded by EncryptionUtil. With no clipboard
            // listener registered, the decoded text is dropped.
            String clipboardText = EncryptionUtil.decode(encodedClipboardText);
            // turn escaped "\n" sequences back into line breaks
            clipboardText = clipboardText.replaceAll("\\\\n", "\n");
            if (ClipboardImpl.SINGLETON.clipboardListener != null) {
                ClipboardImpl.SINGLETON.clipboardListener.setClipboardTextInUIOnUiThread(clipboardText, true);
            }
        }


    }

    /**
     * Builds a status line from the send session for uuid. It gives Successfully transferred
     * report.pdf when success equals success in any case, and Failed to transfer report.pdf
     * otherwise. Any exception, such as a missing session, is printed and swallowed, so callers
     * still go on to complete the session.
     */
    private void updateTransferStatus(String uuid, String success) {
        try {
            SendSession sendSession = SessionManager.SINGLETON.getSendSession(uuid);
            String targetDirPathToPasteTo = sendSession.targetDirPathToPasteTo;
            String copyFileFolderName = sendSession.copyFileFolderName;
            long dataSize = sendSession.dataSize;
            String failedMsg = "Failed to transfer " + copyFileFolderName;

            String status = success.equalsIgnoreCase("success") ? "Successfully transferred " + copyFileFolderName : failedMsg;
            FileTransferImpl.SINGLETON.updateTransferStatusDevice(targetDirPathToPasteTo, copyFileFolderName, status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always writes an acknowledgement to the sender. It sends 1 when space suffices and a receive
     * session was set up, and 0 otherwise. On the 0 path, the wake lock taken for this session is
     * released and the local status shows the failure.
     */
    private void setupSessionAndAcknowledge(String deviceName, String macAddressStr,
                                            String currentTransferSessionUID, String uriFromDocumentTreeStr,
                                            String targetDirPathToPasteTo, String copyFileFolderName,
                                            String isFileOrFolder, long dataSize,
                                            int noOfServers, int noOfClients, String secureOrInsecure,
                                            Socket currentClientSocket) {

        boolean isSpaceAvailable = isSpaceAvailableForTransfer(noOfServers, dataSize);
        //setup transfer session(for the corresponding sender/ip and map it based on key uuid)
        if (isSpaceAvailable) {
            SessionManager.SINGLETON.setupReceiveSessionForBeam_Intranet(deviceName, macAddressStr, currentTransferSessionUID,
                    uriFromDocumentTreeStr, targetDirPathToPasteTo, copyFileFolderName,
                    isFileOrFolder, dataSize,
                    noOfServers, noOfClients);
        } else {
            WakeLockImpl.SINGLETON.setWakeLock(false, currentTransferSessionUID);
            FileTransferImpl.SINGLETON.updateTransferStatusLocal(targetDirPathToPasteTo, copyFileFolderName, "Failed to receive " + copyFileFolderName);
        }
        writeResponseBackToClientSocket(currentClientSocket, ResponseSendUtil.getStringFor_MetaDataAcknowledgement(currentTransferSessionUID, isSpaceAvailable ? 1 : 0));
    }

    /**
     * noOfServers times the per-server client count must be positive, since the method divides by
     * it. The data is split into that many parts with integer division, one extra part is added,
     * and then a fixed 104857600 bytes. For example, dataSize 1003 with 4 clients gives 1003/4 =
     * 250, times 5 = 1250, plus 104857600. The result is true only if free internal memory exceeds
     * 104858850 bytes.
     */
    private boolean isSpaceAvailableForTransfer(int noOfServers, long dataSize) {

        long internalAvailableMemory = Util.getAvailableInternalMemorySize();

        int noOfClientsForTransfer = noOfServers * Global.INTRANET_TRANSFER_NO_OF_CLIENTS;
        //100MB buffer + data split over the clients plus one extra part
        long spaceRequiredBytes = dataSize / noOfClientsForTransfer * (noOfClientsForTransfer + 1);
        spaceRequiredBytes += 100 * 1024 * 1024;

        return internalAvailableMemory - spaceRequiredBytes > 0;
    }

    /**
     * Pads with spaces up to 1000 characters, so a 40-character message gets 960 spaces, while
     * longer messages are sent unpadded. Padding counts characters, so multibyte text can encode
     * to more than 1000 bytes in the default charset. The socket is closed in every case, even
     * when writing fails, so the connection carries only this one reply.
     */
    private void writeResponseBackToClientSocket(Socket currentClientSocket, String responseMessage) {
        for (int i = responseMessage.length(); i < 1000; i++) {
            responseMessage = responseMessage + " ";
        }
        byte[] byteArray = responseMessage.getBytes();
        BufferedOutputStream bufferedOutputStream = null;
        try {
            bufferedOutputStream = new BufferedOutputStream(currentClientSocket.getOutputStream());
            bufferedOutputStream.write(byteArray, 0, byteArray.length);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (currentClientSocket != null) {
                try {
                    currentClientSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Takes the peer's address, two ports, name, MAC and OS from the request. Each is read with
     * toString and stripped of quotes, so the ports stay strings. The handshake reply is built
     * first, then the device map and online status are updated, and the reply is written last,
     * which closes the socket.
     */
    private void updateMapBasedOnHandshakeRequest(Socket currentClientSocket, JsonObject jsonObject) {
        String ipAddressString = jsonObject.get("ipAddress").toString();
        String beamMetaServerPort = jsonObject.get("beamMetaServerPort").toString();
        String httpdCommunicationPort = jsonObject.get("httpdCommunicationPort").toString();
        String deviceName = jsonObject.get("deviceName").toString();
        String macAddress = jsonObject.get("macAddress").toString();
        String OS = jsonObject.get("OS").toString();

        ipAddressString = ipAddressString.replaceAll("\"", "");
        beamMetaServerPort = beamMetaServerPort.replaceAll("\"", "");
        httpdCommunicationPort = httpdCommunicationPort.replaceAll("\"", "");
        deviceName = deviceName.replaceAll("\"", "");
        macAddress = macAddress.replaceAll("\"", "");
        OS = OS.replaceAll("\"", "");

        Log.addLogEntryWithSysout("Getting handShake request from : " + deviceName + "|" + ipAddressString + "|" + macAddress + "|" + OS + "|" + beamMetaServerPort + "|" + httpdCommunicationPort);

        String responseForHandshake = DataSendUtil.getStringFor_handshakeResponseForDevice();
        MyDevices.SINGLETON.updateDeviceDetailsWithIpMap(ipAddressString, beamMetaServerPort, httpdCommunicationPort, deviceName, macAddress, OS, "Intranet");
        MyDevicesStatusHandler.SINGLETON.handlePingRequest(macAddress, deviceName, ipAddressString, OS, "Intranet");

        writeResponseBackToClientSocket(currentClientSocket, responseForHandshake);
    }


}
