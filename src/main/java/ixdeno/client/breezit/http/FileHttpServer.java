/*
 * Runs an HTTP server on a given port that routes four file paths, each in a plain and a v2 form,
 * to their handler classes.
 */
package ixdeno.client.breezit.http;

import ixdeno.client.breezit.http.handlers.IxdenoItHandler;
import ixdeno.client.breezit.http.handlers.IxdenoItHandlerV2;
import ixdeno.client.breezit.http.handlers.MyDevicesHandler;
import ixdeno.client.breezit.http.handlers.MyDevicesHandlerV2;

import fi.iki.elonen.router.RouterNanoHTTPD;
import fi.iki.elonen.util.ServerRunner;

public class FileHttpServer extends RouterNanoHTTPD {

    public FileHttpServer(int port) {
        super(port);
        addMappings();
    }

    @Override
    public void addMappings() {
        // Keeps the base class's default routes before the four file routes are added.
        super.addMappings();

        addRoute("/breezit/file", IxdenoItHandler.class);

        // Ixdeno v2 HTTPD
        addRoute("/v2/breezit/file", IxdenoItHandlerV2.class);

        addRoute("/mydevices/file", MyDevicesHandler.class);

        // Ixdeno v2 HTTPD
        addRoute("/v2/mydevices/file", MyDevicesHandlerV2.class);
    }

    public static void main(String[] args) {
        ServerRunner.run(FileHttpServer.class);
    }
}
