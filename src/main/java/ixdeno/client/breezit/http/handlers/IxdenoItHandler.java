/*
 * Serves a NanoHTTPD route for sending shared files. POST bodies and GET metadata parameters go to
 * a metadata parser, and its JSON reply is returned as raw bytes. A GET with action=selected_files
 * builds a listing of every path in the shared global selection map, and any other GET streams one
 * requested file. That same map is read both to build the listing and to check each file request,
 * so a file can be fetched only if it, or a directory containing it, is in the map. A file request
 * also sets the global in-progress flag and updates the sender progress display on a separate
 * thread.
 */
package ixdeno.client.breezit.http.handlers;

import ixdeno.client.breezit.transfer.IxdenoItDataSendUtil;
import ixdeno.client.breezit.transfer.IxdenoItMetadataParser;
import ixdeno.client.breezit.transfer.SessionManager;
import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.json.JsonObject;

public class IxdenoItHandler extends RouterNanoHTTPD.DefaultHandler {

    @Override public NanoHTTPD.Response.IStatus getStatus() {
        return NanoHTTPD.Response.Status.OK;
    }

    @Override public String getMimeType() {
        return "application/octet-stream";
    }

    @Override public String getText() {
        return "UserA, UserB, UserC";
    }

    @Override public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource uriResource, Map<String, String> urlParams, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response response = handleGETData(session);
        return response;
    }

    @Override public NanoHTTPD.Response post(RouterNanoHTTPD.UriResource uriResource, Map<String, String> urlParams, NanoHTTPD.IHTTPSession session) {
        return handlePOSTData_ForIxdenoItSessionSetup(session);
    }
    
    /**
     * Reads exactly content-length bytes of the body. A request without that header gets a
     * plain-text error, and a body that does not contain both "meta" and "breezit" falls through
     * to the generic ERROR at the end.
     */
    private NanoHTTPD.Response handlePOSTData_ForIxdenoItSessionSetup(NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response response = null;
        String incomingData;
        int contentLength = 0;
        InputStream body = null;
        try {
            if(session != null &&
                    session.getHeaders() != null &&
                    session.getHeaders().get("content-length") != null) {
                // A non-numeric header throws NumberFormatException, which the catch turns into
                // the receiving-POST error.
                contentLength = Integer.parseInt(session.getHeaders().get("content-length"));
                body = session.getInputStream();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Reads in chunks of at most 8192 bytes and never more than what remains, so
                // nothing past the declared length is consumed; for a 20000-byte body the reads
                // ask for 8192, 8192, then 3616.
                int remaining = contentLength;
                while(remaining > 0) {
                    int n = body.read(buf, 0, Math.min(buf.length, remaining));
                    // If the stream ends before the declared length, the loop stops and the
                    // shorter body is used as is.
                    if(n < 0) {
                        break;
                    }
                    b.write(buf, 0, n);
                    remaining -= n;
                }
                // The bytes are decoded with the platform default charset.
                incomingData = new String(b.toByteArray());
                if(incomingData.contains("meta") && incomingData.contains("breezit")) {
                    response = processIxdenoItMetaData(incomingData);
                    return response;
                }
            } else {
                response = NanoHTTPD.newFixedLengthResponse("ERROR: No content-length");
                return response;
            }
        } catch (Exception e) {
            Log.logException(e);
            response = NanoHTTPD.newFixedLengthResponse("ERROR: Receiving POST data");
            return response;
        } 
        Log.addExtraDebugLogEntryWithSysout("FileHttpServer -> handlePOSTData -> ERROR");
        response = NanoHTTPD.newFixedLengthResponse("ERROR");
        return response;
    }
    
    /**
     * Any exception thrown while dispatching the query parameters is logged and answered with a
     * plain-text error instead of propagating to the router.
     */
    private NanoHTTPD.Response handleGETData(NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response response = null;
        try {
            response = serve_Ver1(session.getParameters());
        } catch (Exception e) {
            Log.logException(e);
            response = NanoHTTPD.newFixedLengthResponse("ERROR: Receiving GET data");
        }
        return response;
    }
    
    /**
     * Dispatches on the query: a metadata parameter wins over action, and a request with neither
     * is treated as a file download; only the first value of a repeated parameter is used.
     */
    private NanoHTTPD.Response serve_Ver1(Map<String, List<String>> params) {
        NanoHTTPD.Response response = null;
        List<String> metaData = params.get("metadata");
        List<String> requestAction = params.get("action");
        if(metaData != null) {
            response = processIxdenoItMetaData(metaData.get(0));
            return response;
        } else if(requestAction != null) {
            String requestActionStr = requestAction.get(0);
            if(requestActionStr.equalsIgnoreCase("selected_files")) {
                long totalSizeOfFiles = 0;
                List<String> finalFilePathForTransferAL = new ArrayList<>();
                // With no selection yet, the map is created empty, so the reply lists no files and
                // a total size of 0.
                if(Global.selectedPathsToSendShareFilesAL == null) {
                    Global.selectedPathsToSendShareFilesAL = new HashMap<>();
                }
                // Iterates a copy, so changes made to the shared global map during the loop do not
                // affect this pass.
                Map<String, String> copyOfSelectedFilesMap = new HashMap<>(Global.selectedPathsToSendShareFilesAL);
                for(Map.Entry me : copyOfSelectedFilesMap.entrySet()) {
                    long fileSize = 0;
                    String fileOrDirPath = (String) me.getKey();
                    String fileDisplayName = (String) me.getValue();
                    File fileOrDir = new File(fileOrDirPath);
                    String dirBelow = fileOrDir.getParent();
                    if(fileOrDir.isDirectory()) {
                        // For a directory, the listing is passed in for the helper to add to, and
                        // the helper's return value is counted as the directory's size.
                        fileSize = Common.SINGLETON.getFilePathsFromDirPathWithDirSize(fileOrDir, fileOrDir, finalFilePathForTransferAL);
                    } else {
                        // NOTE: parent dir || file name || display name || file size
                        String recordAsStringMetaData = dirBelow
                                + "||"
                                + fileOrDir.getName()
                                + "||"
                                + fileDisplayName
                                + "||"
                                + fileOrDir.length();
                        finalFilePathForTransferAL.add(recordAsStringMetaData);
                        fileSize = fileOrDir.length();
                    }
                    totalSizeOfFiles += fileSize;
                }
                Util.humanReadableByteCount(totalSizeOfFiles, false);
                // A fresh random UUID is generated for each listing request, and the resulting
                // text is sent as raw bytes with an explicit length.
                String senderUser = IxdenoItDataSendUtil.getStringFor_sendMetaDataToReceiver_IxdenoIt(UUID.randomUUID().toString(), finalFilePathForTransferAL, totalSizeOfFiles).toString();
                byte[] senderUserBytes = senderUser.getBytes();
                int length = senderUserBytes.length;
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(senderUserBytes), length);
            } else {
                response = NanoHTTPD.newFixedLengthResponse("Unknown request");
                return response;
            }
        } else {
            response = processIxdenoItFileTransfer(params);
            return response;
        }
    }
    
    /**
     * Hands the text to the metadata parser and returns its JSON as octet-stream bytes. A null
     * result becomes an empty 200 reply, and an exception is logged and leaves this method
     * returning null.
     */
    private NanoHTTPD.Response processIxdenoItMetaData(String incomingData) {
        JsonObject jsonObjectResponse;
        try {
            jsonObjectResponse = IxdenoItMetadataParser.SINGLETON.parseAndHandleMetaData_IxdenoIt(incomingData);
            if(jsonObjectResponse == null) {
                String senderUser = "";
                byte[] senderUserBytes = senderUser.getBytes();
                int length = senderUserBytes.length;
                NanoHTTPD.Response httpResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(senderUserBytes), length);
                return httpResponse;
            }
            byte[] senderUserBytes = jsonObjectResponse.toString().getBytes();
            int length = senderUserBytes.length;
            NanoHTTPD.Response httpResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(senderUserBytes), length);
            return httpResponse;
        } catch (Exception e) {
            Log.logException(e);
        }
        return null;
    }
    
    /**
     * Serves one whole file named by filePath; displayName is used only for the progress text.
     * Both must be present and non-empty or the reply is ERROR, and a missing uuid parameter
     * throws and is caught below, also giving ERROR.
     */
    private NanoHTTPD.Response processIxdenoItFileTransfer(Map<String, List<String>> params) {
        NanoHTTPD.Response response = null;
        try {
            List<String> uuid = params.get("uuid");
            List<String> filePathForTransferALayout = params.get("filePath");
            List<String> displayNameForTransferALayout = params.get("displayName");
            if(filePathForTransferALayout != null && filePathForTransferALayout.size() != 0 && displayNameForTransferALayout != null && displayNameForTransferALayout.size() != 0) {
                String uuidStr = uuid.get(0);
                String selectedFilePathForTransfer = filePathForTransferALayout.get(0);
                String displayNameForTransfer = displayNameForTransferALayout.get(0);
                // Refuses any path that is not in, or under a directory in, the current global
                // selection.
                if(!isSelectedForTransfer(new File(selectedFilePathForTransfer))) {
                    Log.addLogEntryWithSysout("FileHttpServer -> processIxdenoItFileTransfer -> ERROR: file not selected");
                    response = NanoHTTPD.newFixedLengthResponse("ERROR");
                    return response;
                }
                // The length is taken before the stream is opened and becomes the response's fixed
                // length.
                long dataSize = new File(selectedFilePathForTransfer).length();
                Global.TRANSFER_IN_PROGRESS_BREEZIT = true;
                // The progress text is set on its own thread, so the response is returned without
                // waiting for the display update.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        initStartStatus(selectedFilePathForTransfer, displayNameForTransfer, dataSize);
                    }
                }).start();
                
                BufferedInputStream fInputStream = new BufferedInputStream(new FileInputStream(selectedFilePathForTransfer));
                NanoHTTPD.Response httpResponse = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/octet-stream", fInputStream, dataSize);
                return httpResponse;
            } else {
                Log.addLogEntryWithSysout("FileHttpServer -> 213. processIxdenoItFileTransfer -> ERROR");
                response = NanoHTTPD.newFixedLengthResponse("ERROR");
                return response;
            }
        } catch (Throwable t) {
            Log.addLogEntryWithSysout("FileHttpServer -> 217. processIxdenoItFileTransfer -> throwable: " + t.getMessage());
            response = NanoHTTPD.newFixedLengthResponse("ERROR");
            return response;
        }
    }
    
    /**
     * Both paths are made absolute and normalized before comparing. Example: with directory
     * /data/photos selected, /data/photos/x/../y.jpg normalizes to /data/photos/y.jpg and matches,
     * while /data/photos2/a does not, because Path.startsWith compares whole name elements.
     */
    private boolean isSelectedForTransfer(File requestedFile) {
        Map<String, String> selected = Global.selectedPathsToSendShareFilesAL;
        if(selected == null) {
            return false;
        }
        Path requestedPath = requestedFile.toPath().toAbsolutePath().normalize();
        for(String selectedPathStr : new ArrayList<>(selected.keySet())) {
            File selectedFile = new File(selectedPathStr);
            Path selectedPath = selectedFile.toPath().toAbsolutePath().normalize();
            if(requestedPath.equals(selectedPath)) {
                return true;
            }
            // A selected directory grants every path below it, however deep, while a selected
            // plain file matches only itself.
            if(selectedFile.isDirectory() && requestedPath.startsWith(selectedPath)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Shows the display name with a human-readable size, then resets the sender percentage to 0;
     * failures are only logged, since this runs off the request thread.
     */
    private void initStartStatus(String filePathForTransfer, String displayNameForTransfer, long dataSizeofFiles) {
        try {
            File selectedFromChooser = new File(filePathForTransfer);
            selectedFromChooser.getName();
            String fileSizeToDisplay = Util.humanReadableByteCount(dataSizeofFiles, false);
            SessionManager.SINGLETON.senderProgressListener.updateSendStatusText("Transferring: \n" + displayNameForTransfer + " (" + fileSizeToDisplay + ")");
            SessionManager.SINGLETON.senderProgressListener.initSenderPercentage(0);
        } catch (Exception e) {
            Log.logException(e);
        }
    }
}
