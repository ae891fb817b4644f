/*
 * Runs a TCP server on the FreePorts port and hands each accepted connection to RequestHandler.
 * initBeamMetaServer starts the work through an AsyncTask on Global.executor, which in turn starts
 * a dedicated accept thread. Each accepted socket is read by a ClientTask on a fixed pool of ten
 * workers. HotspotUtil's BEAM_META_SERVER_RUNNING flag is set once the port is bound and cleared
 * if binding or accepting throws.
 */
package ixdeno.client.beam.server;

import android.os.AsyncTask;

import ixdeno.client.beam.HotspotUtil;
import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.Global;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileServer {

    public static FileServer SINGLETON = new FileServer();
    public ServerSocket serverSocket;

    private FileServer() {

    }

    /**
     * onPreExecute runs on the calling thread before the background step. doInBackground only
     * launches the accept thread and returns at once.
     */
    public void initBeamMetaServer() {
        /* ASYNC TASK METHOD */
        new AsyncTask<Void, Void, Void>() {

            protected void onPreExecute() {
                System.out.println("*====== initBeamMetaServer: " + FreePorts.SINGLETON.beamMetaServerPort);
            }

            protected Void doInBackground(Void... arg0) {
                startBeamMetaServer();
                return null;
            }
        }.executeOnExecutor(Global.executor);


    }

    private void startBeamMetaServer() {
        // At most ten connections are handled at the same time; further ClientTasks wait in the
        // pool's queue.
        final ExecutorService clientExecutor = Executors.newFixedThreadPool(10);

        Runnable serverTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Binding happens on the accept thread, so initBeamMetaServer returns before
                    // the port is known to be open. The running flag turns true only after the
                    // bind succeeds.
                    ServerSocket beamServerSocket = new ServerSocket(FreePorts.SINGLETON.beamMetaServerPort);
                    HotspotUtil.SINGLETON.BEAM_META_SERVER_RUNNING = true;
                    // The loop has no exit other than an IOException, so the thread runs for as
                    // long as accept keeps succeeding.
                    while (true) {
                        Socket beamClientSocket = beamServerSocket.accept();
                        new ClientTask(beamClientSocket).executeOnExecutor(clientExecutor);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    HotspotUtil.SINGLETON.BEAM_META_SERVER_RUNNING = false;
                }
            }
        };

        Thread serverThread = new Thread(serverTask);
        serverThread.start();
    }

    /**
     * Reads one message from its socket and passes the bytes to RequestHandler, which handles any
     * reply on the same socket. On any exception, this task closes the socket itself.
     */
    public class ClientTask extends AsyncTask<Void, Void, Void> {
        Socket currentClientSocket = null;

        ClientTask(Socket currentClientSocket) {
            this.currentClientSocket = currentClientSocket;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(currentClientSocket.getInputStream());
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                byte[] buffer = new byte[1000];
                int read;
                // A message ends at end of stream, or when no bytes remain available after a read
                // and still none after a 100 ms wait. For example, a 1500-byte burst arrives as a
                // 1000-byte read and a 500-byte read; the wait then finds nothing and the loop
                // stops.
                while ((read = bufferedInputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, read);
                    if (bufferedInputStream.available() == 0) {
                        // wait for the rest of the message to arrive
                        Thread.sleep(100);
                        if (bufferedInputStream.available() == 0) {
                            break;
                        }
                    }
                }

                byte[] dataReceived = byteArrayOutputStream.toByteArray();
                //call the parse method directly here. No need to spawn another Async task
                RequestHandler.SINGLETON.parseRequest(dataReceived, currentClientSocket);
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    currentClientSocket.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }
}
