package ixdeno.client.breezit.http.handlers;

import ixdeno.client.beam.server.FileSystemHandler;
import ixdeno.client.log.Log;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Whole-file access for the remote editor of another device (FileSystemNetwork):
 * GET /v2/mydevices/file?filepath=&lt;path&gt;&amp;version=2 returns the file's bytes, POST to the same
 * URL replaces the file with the request body (sent with a fixed content-length). Only paths inside
 * the shared roots of Common.SINGLETON.getFileSystem() ("nick|realPath") are served; anything else
 * gets an error status.
 */
public class MyDevicesHandlerV2 extends RouterNanoHTTPD.DefaultHandler {

    private static final String MIME_TYPE_BINARY = "application/octet-stream";

    @Override public NanoHTTPD.Response.IStatus getStatus() {
        return NanoHTTPD.Response.Status.OK;
    }

    @Override public String getMimeType() {
        return MIME_TYPE_BINARY;
    }

    @Override public String getText() {
        return "";
    }

    @Override public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource uriResource, Map<String, String> urlParams, NanoHTTPD.IHTTPSession session) {
        try {
            File file = getRequestedFile(session.getParameters());
            if(file == null) {
                return errorResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "ERROR: No filepath");
            }
            if(!FileSystemHandler.isInsideSharedFolder(file.getPath())) {
                Log.addLogEntryWithSysout("MyDevicesHandlerV2 -> get -> ERROR: not shared: " + file);
                return errorResponse(NanoHTTPD.Response.Status.FORBIDDEN, "ERROR: Not shared");
            }
            if(!file.isFile()) {
                return errorResponse(NanoHTTPD.Response.Status.NOT_FOUND, "ERROR: File not found");
            }
            BufferedInputStream fInputStream = new BufferedInputStream(new FileInputStream(file));
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, MIME_TYPE_BINARY, fInputStream, file.length());
        } catch(Throwable t) {
            Log.logException(t);
            Log.addExtraDebugLogEntryWithSysout("MyDevicesHandlerV2 -> get -> Exception: " + t.getMessage());
            return errorResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "ERROR");
        }
    }

    @Override public NanoHTTPD.Response post(RouterNanoHTTPD.UriResource uriResource, Map<String, String> urlParams, NanoHTTPD.IHTTPSession session) {
        try {
            File file = getRequestedFile(session.getParameters());
            if(file == null) {
                return errorResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "ERROR: No filepath");
            }
            if(!FileSystemHandler.isInsideSharedFolder(file.getPath())) {
                Log.addLogEntryWithSysout("MyDevicesHandlerV2 -> post -> ERROR: not shared: " + file);
                return errorResponse(NanoHTTPD.Response.Status.FORBIDDEN, "ERROR: Not shared");
            }
            String contentLengthStr = (session.getHeaders() != null) ? session.getHeaders().get("content-length") : null;
            if(contentLengthStr == null) {
                return errorResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "ERROR: No content-length");
            }
            long contentLength = Long.parseLong(contentLengthStr.trim());
            long written = writeBodyToFile(session.getInputStream(), contentLength, file);
            if(written != contentLength) {
                Log.addLogEntryWithSysout("MyDevicesHandlerV2 -> post -> ERROR: body ended after " + written + " of " + contentLength + " bytes");
                return errorResponse(NanoHTTPD.Response.Status.BAD_REQUEST, "ERROR: Incomplete body");
            }
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, NanoHTTPD.MIME_PLAINTEXT, "SUCCESS");
        } catch(Throwable t) {
            Log.logException(t);
            Log.addExtraDebugLogEntryWithSysout("MyDevicesHandlerV2 -> post -> Exception: " + t.getMessage());
            return errorResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "ERROR");
        }
    }

    /**
     * The file named by the filepath parameter, or null when it is missing or empty.
     */
    private File getRequestedFile(Map<String, List<String>> params) {
        List<String> filePath = (params != null) ? params.get("filepath") : null;
        if(filePath == null || filePath.isEmpty() || filePath.get(0) == null || filePath.get(0).trim().isEmpty()) {
            return null;
        }
        return new File(filePath.get(0).trim());
    }

    /**
     * Copies exactly contentLength bytes of the body into the file and returns how many arrived.
     */
    private long writeBodyToFile(InputStream body, long contentLength, File file) throws IOException {
        long written = 0;
        File tempFile = File.createTempFile("." + file.getName() + ".", ".tmp", file.getAbsoluteFile().getParentFile());
        OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
        boolean moved = false;
        try {
            byte[] buffer = new byte[50 * 1024];
            while(written < contentLength) {
                int toRead = (int) Math.min(buffer.length, contentLength - written);
                int read = body.read(buffer, 0, toRead);
                if(read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                written += read;
            }
            out.flush();
            out.close();
            if(written == contentLength) {
                if(!tempFile.renameTo(file)) {
                    throw new IOException("Could not replace " + file);
                }
                moved = true;
            }
        } finally {
            out.close();
            if(!moved) {
                tempFile.delete();
            }
        }
        return written;
    }

    /**
     * A refused request may leave its body unread, so the connection is closed: the client must
     * not send its next request after that body on the same kept-alive connection.
     */
    private NanoHTTPD.Response errorResponse(NanoHTTPD.Response.IStatus status, String message) {
        NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, message);
        response.closeConnection(true);
        return response;
    }
}
