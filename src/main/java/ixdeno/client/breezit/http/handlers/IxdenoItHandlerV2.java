/*
 * Answers every GET and POST on its route the same way and ignores the request. The fixed getText
 * string is encoded with the platform default charset and sent with status OK and the octet-stream
 * MIME type, using the byte count as the fixed content length.
 */
package ixdeno.client.breezit.http.handlers;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import java.io.ByteArrayInputStream;
import java.util.Map;

public class IxdenoItHandlerV2 extends RouterNanoHTTPD.DefaultHandler {

    @Override public NanoHTTPD.Response.IStatus getStatus() {
        return NanoHTTPD.Response.Status.OK;
    }

    @Override public String getMimeType() {
        return "application/octet-stream";
    }

    @Override public String getText() {
        return "UserA, UserB, UserC";
    }

    /**
     * Status and MIME type are read through the overridden getters, so changing those getters
     * changes both replies.
     */
    @Override public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource uriResource, Map<String, String> urlParams, NanoHTTPD.IHTTPSession session) {
        String metaData = getText();
        byte[] senderUserBytes = metaData.getBytes();
        int length = senderUserBytes.length;
        NanoHTTPD.Response httpResponse = NanoHTTPD.newFixedLengthResponse(getStatus(), getMimeType(), new ByteArrayInputStream(senderUserBytes), length);
        return httpResponse;
    }

    @Override public NanoHTTPD.Response post(RouterNanoHTTPD.UriResource uriResource, Map<String, String> urlParams, NanoHTTPD.IHTTPSession session) {
        String metaData = getText();
        byte[] senderUserBytes = metaData.getBytes();
        int length = senderUserBytes.length;
        NanoHTTPD.Response httpResponse = NanoHTTPD.newFixedLengthResponse(getStatus(), getMimeType(), new ByteArrayInputStream(senderUserBytes), length);
        return httpResponse;
    }
}
