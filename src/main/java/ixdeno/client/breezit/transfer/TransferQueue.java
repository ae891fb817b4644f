/*
 * Static FIFO of pending send sessions, created lazily on the first add. Retrieval returns null if
 * nothing was ever added, but throws NoSuchElementException once the queue exists and is empty,
 * because Queue.remove throws on an empty queue.
 */
package ixdeno.client.breezit.transfer;

import java.util.LinkedList;
import java.util.Queue;

public class TransferQueue {

	public static Queue<SendSession> transferQueue;
	/**
	 * Add a transfer to the queue of pending transfers
	 * 
	 * @param sendSession
	 */
	public static void addTransferToQueue(SendSession sendSession) {

		if (transferQueue == null) {
			transferQueue = new LinkedList<SendSession>();
		}

		transferQueue.add(sendSession);
	}

	public static SendSession retrieveAndRemoveTransferFromQueue() {
		if (transferQueue == null) {
			return null;
		} else {
			return transferQueue.remove();
		}
	}

	/**
	 * Returns the live queue itself, or null before the first add.
	 */
	public static Queue<SendSession> getPendingTransfersFromQueue() {
		return transferQueue;
	}

	public static void main(String[] args) {
		System.out.println(getPendingTransfersFromQueue());
	}

}
