/*
 * Sends transfer metadata to a peer's HTTP server on a five-thread pool and passes the peer's
 * reply to IxdenoItMetadataParser. uploadMetadata puts the metadata in a GET query string, while
 * uploadMetadata_POST sends it as the request body. Both read the reply through
 * parseResponseThroughStream, and both clear Global.TRANSFER_IN_PROGRESS_BREEZIT when the request
 * itself fails. Calls return at once, and up to five requests run concurrently, so replies can be
 * handled out of order.
 */
package ixdeno.client.breezit.http;

import ixdeno.client.breezit.transfer.IxdenoItMetadataParser;
import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadManagerHttpdMetadata {
    public static UploadManagerHttpdMetadata SINGLETON = new UploadManagerHttpdMetadata();

    private final ExecutorService executorService;

    private UploadManagerHttpdMetadata() {
        executorService = Executors.newFixedThreadPool(5);
    }

    /**
     * The metadata is URL-encoded as UTF-8; start is 0 and end is the length of the unencoded
     * string in chars, so "abc" is sent with end=3.
     */
    public void uploadMetadata(final String hotspotIPAddress, final String communicationPort, final String ixdenoItTransferData) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String destinationPathToUploadMetaDataTo = "/breezit/file";
                    String url = "http://" + hotspotIPAddress + ":" +communicationPort+destinationPathToUploadMetaDataTo+ "?";
                    String params = "metadata=" + URLEncoder.encode(ixdenoItTransferData, StandardCharsets.UTF_8.toString()) + "&start=0" + "&end=" + ixdenoItTransferData.length();
                    // use the url as input stream
                    BufferedInputStream in = new BufferedInputStream(new URL(url + params).openStream());
                    parseResponseThroughStream(in);
                } catch (Exception e) {
                    Log.logException(e);
                    Log.addExtraDebugLogEntryWithSysout("UploadManagerHttpdMetadata -> 3. uploadMetadata -> Exception: " + e.getMessage());
                    Global.TRANSFER_IN_PROGRESS_BREEZIT = false;
                    Log.addExtraDebugLogEntryWithSysout("UploadManagerHttpdMetadata -> 4. uploadMetadata -> Global.TRANSFER_IN_PROGRESS_BREEZIT: " + Global.TRANSFER_IN_PROGRESS_BREEZIT);
                }
            }
        };
        executorService.execute(task);
    }

    /**
     * Posts to /file with breezit=true rather than the /breezit/file path used by the GET variant.
     */
    public void uploadMetadata_POST(final String hotspotIPAddress, final String communicationPort, final String metadata) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    String url = "http://" + hotspotIPAddress + ":" +communicationPort+"/file"+ "?breezit=true";

                    // Open connection to that URL
                    URL myUrl = new URL(url);
                    connection = (HttpURLConnection) myUrl.openConnection();
                    // HttpURLConnection waits without limit by default; here the connect gives up
                    // after 15 s and each read after 10 s, so an unreachable peer cannot hold a
                    // pool thread forever.
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);

                    // Telling that we have outgoing data and waiting for some response
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setUseCaches(true);

                    // Headers Declaration
                    connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                    // Body declaration
                    byte[] outputInBytes = metadata.getBytes();

                    // Turn into stream, just like inputstream
                    BufferedOutputStream wr = new BufferedOutputStream( connection.getOutputStream());
                    // write into stream
                    wr.write(outputInBytes);
                    // The body is flushed and closed before getInputStream, which completes the
                    // request and waits for the reply.
                    wr.flush();
                    wr.close();

                    InputStream is = connection.getInputStream();
                    BufferedInputStream in = new BufferedInputStream(is);
                    parseResponseThroughStream(in);
                } catch (Exception e) {
                    Log.logException(e);
                    Global.TRANSFER_IN_PROGRESS_BREEZIT = false;
                } finally {
                    // Runs after success or failure so the connection is always released.
                    if (connection != null) connection.disconnect();
                }
            }
        };
        executorService.execute(task);
    }

    /**
     * Reads the whole reply into memory, decodes it as UTF-8 and hands it to the parser, except
     * when it is empty or equals "error" in any letter case. Its own exceptions are only logged,
     * so a bad reply never clears Global.TRANSFER_IN_PROGRESS_BREEZIT.
     */
    private void parseResponseThroughStream(BufferedInputStream bufferedInputStream) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte buff[] = new byte[1024];
            int read;
            while ((read = bufferedInputStream.read(buff, 0, buff.length)) != -1) {
                byteArrayOutputStream.write(buff, 0, read);
            }
            byteArrayOutputStream.flush();

            byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (byteArray == null || byteArray.length == 0) {
                Log.addExtraDebugLogEntryWithSysout("UploadManagerHttpdMetadata -> 2. parseResponseThroughStream -> byteArray == null");
                return;
            }
            String encodedString = new String(byteArray, StandardCharsets.UTF_8);

            if (encodedString.equalsIgnoreCase("error")) {
                return;
            }

            IxdenoItMetadataParser.SINGLETON.parseAndHandleMetaData_IxdenoIt(encodedString);
        } catch (Exception e) {
            Log.logException(e);
        } finally {
            if (bufferedInputStream != null) {
                try {
                    // Both callers rely on this close, as neither closes the stream itself.
                    bufferedInputStream.close();
                } catch (IOException e) {
                    Log.logException(e);
                }
            }
        }
    }
}
