/*
 * Keeps the process-wide registry of send and receive sessions keyed by UUID string, and drives
 * the download side of a transfer. A receive starts through setupReceiveSession_IxdenoIt, which
 * registers a ReceiveSession before it starts receiving, and metadata acknowledgements are routed
 * to the matching SendSession by id. checkAndInitiateDownloadTransfer registers a new SendSession,
 * then fetches the remote selected-file metadata over HTTP on a single worker thread, parses it
 * and posts the parser's reply back. A task scheduled by the private constructor removes and
 * cleans up sessions of either kind whose status reaches 2.
 */
package ixdeno.client.breezit.transfer;

import ixdeno.client.breezit.http.UploadManagerHttpdMetadata;
import ixdeno.client.breezit.listeners.ReceiverProgressListener;
import ixdeno.client.breezit.listeners.SenderProgressListener;
import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.json.JsonObject;

public class SessionManager {

	/**
	 * Built during class initialisation, so the cleanup schedule starts the first time the class
	 * is used.
	 */
	public static SessionManager SINGLETON = new SessionManager();

	/**
	 * Hashtable methods lock on the table itself, which is the lock the cleanup task takes while
	 * it iterates.
	 */
	private Hashtable<String, SendSession> SEND_SESSION_MAP = new Hashtable<String, SendSession>();

	private Hashtable<String, ReceiveSession> RECEIVE_SESSION_MAP = new Hashtable<String, ReceiveSession>();

	private int INITIAL_DELAY_FOR_CLEANUP_THREAD = 5; // 5 seconds

	private int TIME_GAP_FOR_CLEANUP_THREAD = 60; // 60 seconds

	/*
	 * Periodically removes and cleans up sessions whose transfer status is 2
	 */
	private final ScheduledExecutorService sessionCleanupExecutorService = Executors.newScheduledThreadPool(1);

	public ReceiverProgressListener receiverProgressListener;

	public SenderProgressListener senderProgressListener;

	/**
	 * One worker thread, so metadata downloads run one at a time in the order they were submitted.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(1);

	private SessionManager() {
		// First run comes 5 seconds after construction and then every 60 seconds; the send map is
		// swept before the receive map on each run.
		sessionCleanupExecutorService.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {

				// Holding the table's own lock stops put and get from other threads during the
				// walk, so the fail-fast key iterator does not throw
				// ConcurrentModificationException.
				synchronized (SEND_SESSION_MAP) {
				for (Iterator<String> iterator = SEND_SESSION_MAP.keySet()
						.iterator(); iterator.hasNext();) {
					String key = iterator.next();
					SendSession sendSession = SEND_SESSION_MAP.get(key);

					if (sendSession != null
							&& sendSession.transferStatus == 2)

					{
						// Removed through the iterator before cleanup, so a lookup by this id
						// fails from now on instead of returning a session that is being torn
						// down.
						iterator.remove();
						sendSession.cleanup();
					}

				}
				}

				synchronized (RECEIVE_SESSION_MAP) {
				for (Iterator<String> iterator = RECEIVE_SESSION_MAP.keySet()
						.iterator(); iterator.hasNext();) {

					String key = iterator.next();
					ReceiveSession receiveSession = RECEIVE_SESSION_MAP
							.get(key);

					if (receiveSession != null
							&& receiveSession.transferStatus == 2)

					{
						iterator.remove();
						receiveSession.cleanup();
					}

				}
				}

			}
		}, INITIAL_DELAY_FOR_CLEANUP_THREAD, TIME_GAP_FOR_CLEANUP_THREAD,
				TimeUnit.SECONDS);
	}

	/**
	 * An unknown id is an error here, not a null result; callers in this class catch and log it.
	 */
	private SendSession getSendSession(String uuidStr) throws Exception {

		SendSession sendSession = SEND_SESSION_MAP.get(uuidStr);

		if (sendSession == null) {
			throw new Exception("SendSession not found for " + uuidStr);
		}

		return sendSession;

	}

	public ReceiveSession getReceiveSession(String uuidStr) throws Exception {

		ReceiveSession receiveSession = RECEIVE_SESSION_MAP.get(uuidStr);

		if (receiveSession == null) {
			throw new Exception("ReceiveSession not found for " + uuidStr);
		}

		return receiveSession;

	}

	/**
	 * Registers the session before filling it and starting the receive, so lookups by this uuid
	 * already find it while data arrives. A repeated uuid replaces the earlier entry, and the
	 * listener passed on is whatever receiverProgressListener holds at call time, null if it was
	 * never set.
	 */
	public void setupReceiveSession_IxdenoIt(String uuid, String port,
			String address, String destinationFolderStr, List<String> fileList,
			long dataSize) {

		ReceiveSession receiveSession = new ReceiveSession();
		RECEIVE_SESSION_MAP.put(uuid, receiveSession);

		receiveSession.uuidStr = uuid;
		receiveSession.dataSize = dataSize;

		receiveSession.fileList = fileList;

		receiveSession.receiveData(uuid, port, address, destinationFolderStr,
				fileList, receiverProgressListener);

	}

	public void receivedAcknowledgementForMetadata_IxdenoIt(String sessionUuid,
			boolean isCreateDirectorySuccessful) {

		// A missing session only gets logged; the acknowledgement is then dropped.
		try {
			SendSession sendSession = getSendSession(sessionUuid);

			sendSession.receivedAcknowledgementForMetadata_IxdenoIt(sessionUuid,
					isCreateDirectorySuccessful);
		} catch (Exception e) {
			Log.logExceptionWithSysout(e);
		}

	}

	public void checkAndInitiateDownloadTransfer(String remoteCompServerPort) {
		final String hotspotIPAddress = Global.HOTSPOT_IP.getHostAddress();

		// The new session is keyed by a fresh random UUID and marked as a file-list transfer
		// before the metadata fetch is queued.
		SendSession sendSession = new SendSession();
		String tempSessionUUID = UUID.randomUUID().toString();
		SEND_SESSION_MAP.put(tempSessionUUID,
				sendSession);
		sendSession.isFileOrFolder = "fileList";

		downloadMetadata(hotspotIPAddress, remoteCompServerPort,
				tempSessionUUID);
	}

	private void downloadMetadata(final String hotspotIPAddress,
			final String communicationPort, final String tempSessionUUID) {

		Runnable r = new Runnable() {

			@Override
			public void run() {

				try {

					String requestURL = "http://" + hotspotIPAddress + ":"
							+ communicationPort
							+ "/breezit/file?action=selected_files";
					URL url = new URL(requestURL);

					BufferedInputStream bufferedInputStream = new BufferedInputStream(
							url.openStream());

					byte[] data = new byte[1024 * 50];

					int _bytes = -1; // Presently read bytes

					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

					try {
						// Reads in 50 KB chunks until read returns -1 at end of stream,
						// accumulating everything in memory.
						while ((_bytes = bufferedInputStream.read(data)) > 0) {
							byteArrayOutputStream.write(data, 0, _bytes);
						}
					} finally {
						bufferedInputStream.close();
					}

					// Decoded with the platform default charset.
					String metaData = new String(
							byteArrayOutputStream.toByteArray());

					Log.addLogEntryWithSysout("SessionManager -> downloadMetadata -> MetaData: "
							+ metaData);

					// The parser's answer (whether there is room for the files) goes back to the sender.
					JsonObject response = IxdenoItMetadataParser.SINGLETON.parseAndHandleMetaData_IxdenoIt(metaData);
					// A null reply from the parser means nothing is uploaded back.
					if (response != null)
						UploadManagerHttpdMetadata.SINGLETON.uploadMetadata(hotspotIPAddress, communicationPort, response.toString());

				} catch (Exception e) {
					Log.logException(e);
					// Any failure in the fetch, parse or upload clears the global in-progress flag
					// so another transfer can begin.
					Global.TRANSFER_IN_PROGRESS_BREEZIT = false;
				}

			}
		};

		executorService.execute(r);

	}

}
