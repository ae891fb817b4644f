/*
 * Serves byte ranges of a file that belongs to a send session, so a receiving device can pull the
 * file in pieces with GET requests carrying uuid, start and end. The uuid selects a session from
 * the session manager, and the session decides whether the source is a single copied file or a zip
 * built for a folder. The requested range is read into memory and returned. After each piece, the
 * bytes sent so far are added to a per-uuid total in a global map and reported as a percentage
 * through the file transfer singleton.
 */
package ixdeno.client.breezit.http.handlers;

import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.log.Log;
import ixdeno.client.session.SendSession;
import ixdeno.client.session.SessionManager;
import ixdeno.client.utils.Global;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

public class MyDevicesHandler extends RouterNanoHTTPD.DefaultHandler {

    @Override public NanoHTTPD.Response.IStatus getStatus() {
        return NanoHTTPD.Response.Status.OK;
    }

    @Override public String getMimeType() {
        return "application/octet-stream";
    }

    @Override public String getText() {
        return "";
    }

    @Override public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource uriResource, Map<String, String> urlParams, NanoHTTPD.IHTTPSession session) {
        try {
            Map<String, List<String>> params = session.getParameters();
            return processMyDevicesFileTransfer(params);
        } catch(Throwable t) {
            Log.logException(t);
            Log.addExtraDebugLogEntryWithSysout("MyDevicesHandler -> get -> Exception: " + t.getMessage());
            Log.addExtraDebugLogEntryWithSysout("MyDevicesHandler -> get -> ERROR");
            return NanoHTTPD.newFixedLengthResponse("ERROR");
        }
    }

    @Override public NanoHTTPD.Response post(RouterNanoHTTPD.UriResource uriResource, Map<String, String> urlParams, NanoHTTPD.IHTTPSession session) {
        return null;
    }
    
    /**
     * start and end are inclusive byte offsets, so start=0 and end=1023 give a length of 1024.
     * Both must be present with at least one value or the reply is ERROR, and a missing uuid
     * throws and is caught below.
     */
    private NanoHTTPD.Response processMyDevicesFileTransfer(Map<String, List<String>> params) {
        NanoHTTPD.Response response = null;
        try {
            List<String> uuid = params.get("uuid");
            List<String> filePtrStart = params.get("start");
            List<String> filePtrEnd = params.get("end");
            if(filePtrStart != null && filePtrEnd != null && filePtrStart.size() != 0 && filePtrEnd.size() != 0) {
                String uuidStr = uuid.get(0);
                String finalFilePathToTransfer = getCopiedFilePath(uuidStr);
                String startStr = filePtrStart.get(0);
                String endStr = filePtrEnd.get(0);
                long startL = Long.parseLong(startStr);
                long endL = Long.parseLong(endStr);
                long lengthL = endL - startL + 1;
                // Going through String and Integer.parseInt makes a range longer than
                // Integer.MAX_VALUE bytes throw NumberFormatException, which ends in the ERROR
                // reply; the whole range is buffered in memory.
                int lengthI = Integer.parseInt(String.valueOf(lengthL));
                RandomAccessFile raf;
                byte[] buf = new byte[lengthI];
                raf = new RandomAccessFile(new File(finalFilePathToTransfer), "r");
                int readTotal = 0;
                try {
                    // Reads until the buffer is full or the file ends, so a range running past the
                    // end of the file returns only the bytes that exist, and the response length
                    // is the count actually read.
                    raf.seek(startL);
                    while(readTotal < lengthI) {
                        int n = raf.read(buf, readTotal, lengthI - readTotal);
                        if(n < 0) {
                            break;
                        }
                        readTotal += n;
                    }
                } finally {
                    raf.close();
                }
                NanoHTTPD.Response.Status status = NanoHTTPD.Response.Status.OK;
                String mimeType = "application/octet-stream";
                ByteArrayInputStream bAIS = new ByteArrayInputStream(buf, 0, readTotal);
                long sizeToTransfer = readTotal;
                NanoHTTPD.Response httpResponse = NanoHTTPD.newFixedLengthResponse(status, mimeType, bAIS, sizeToTransfer);
                // Progress is counted when the response is built, before its bytes reach the
                // client.
                calculateUploadPercentageAndUpdate(uuidStr, sizeToTransfer);
                return httpResponse;
            } else {
                response = NanoHTTPD.newFixedLengthResponse("ERROR");
                return response;
            }
        } catch (Throwable t) {
            Log.logException(t);
            Log.addExtraDebugLogEntryWithSysout("FileHttpServer -> 316. processMyDevicesFileTransfer -> ERROR");
            response = NanoHTTPD.newFixedLengthResponse("ERROR");
            return response;
        }
    }
    
    /**
     * Builds the source path from the session: a "file" session joins the source directory with
     * the copied name, and a "folder" session uses its zip path; any other type, or a lookup that
     * throws, leaves "NA".
     */
    private String getCopiedFilePath(String uuid) {
        String finalFilePathToSend = "NA";
        try {
            SendSession sendSession = SessionManager.SINGLETON.getSendSession(uuid);
            String isFileOrFolder = sendSession.isFileOrFolder;
            if(isFileOrFolder.equalsIgnoreCase("file")) {
                finalFilePathToSend = sendSession.sourceDirPathToCopyFrom + File.separator + sendSession.copyFileFolderName;
            } else if(isFileOrFolder.equalsIgnoreCase("folder")) {
                finalFilePathToSend = sendSession.finalZipFilePath;
            }
        } catch(Exception e) {
            Log.logException(e);
        }
        return finalFilePathToSend;
    }
    
    /**
     * Keeps a running byte total per uuid in the global map and reports it as a truncated
     * percentage of the session's data size. Example: with a data size of 4000 and two 1024-byte
     * pieces, the total becomes 2048, and (2048/4000)*100 = 51.2 is reported as 51.
     */
    private void calculateUploadPercentageAndUpdate(String uuid, long bytesRead) {
        long dataSize = 0;
        String targetDeviceName = "";
        try {
            SendSession sendSession = SessionManager.SINGLETON.getSendSession(uuid);
            targetDeviceName = sendSession.copyFileFolderName;
            dataSize = sendSession.dataSize;
            long newReadBytes = bytesRead;
            // The first piece for a uuid starts the total at its own size, and each later piece
            // adds to the stored total.
            if(Global.uuidMapWithPercentageUpload.containsKey(uuid)) {
                long oldReadBytes = Global.uuidMapWithPercentageUpload.get(uuid).longValue();
                newReadBytes = oldReadBytes + bytesRead;
                double val1 = newReadBytes;
                double val2 = dataSize;
                try {
                    Global.uuidMapWithPercentageUpload.remove(uuid);
                    Global.uuidMapWithPercentageUpload.put(uuid, newReadBytes);
                    int percentage = (int) ((val1/val2)*100);
                    FileTransferImpl.SINGLETON.updatePercentageTransferredDevice("sender", targetDeviceName, dataSize, percentage);
                } catch(Exception e) {
                    Log.logException(e);
                }
            } else {
                double val1 = newReadBytes;
                double val2 = dataSize;
                try {
                    Global.uuidMapWithPercentageUpload.put(uuid, newReadBytes);
                    int percentage = (int) ((val1/val2)*100);
                    FileTransferImpl.SINGLETON.updatePercentageTransferredDevice("sender", targetDeviceName, dataSize, percentage);
                } catch(Exception e) {
                    Log.logException(e);
                }
            }
        } catch(Exception e) {
            Log.logException(e);
        }
    }
}
