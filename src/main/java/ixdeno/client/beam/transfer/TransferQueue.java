package ixdeno.client.beam.transfer;

import ixdeno.client.session.SendSession;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A process-wide FIFO of send sessions shared through static members. The queue is created only on
 * the first add. The class's lock guards the queue, and with it the check-and-set of
 * Global.TRANSFER_IN_PROGRESS_TO_REMOTE (SendSession, SessionManager).
 */
public class TransferQueue {

	public static Queue<SendSession> transferQueue;
	
	public static synchronized void addTransferToQueue(SendSession sendSession){
		
		if(transferQueue == null){
			
			transferQueue = new LinkedList<SendSession>();
		}
		
		transferQueue.add(sendSession);
		
	}
	
	public static synchronized SendSession retrieveAndRemoveTransferFromQueue(){
		
		if(transferQueue == null){
			
			return null;
		}
		
		// Before the first add this returns null. Once the queue exists, poll() returns
		// null if the queue is empty.
		return transferQueue.poll();
	}
	
   public static Queue<SendSession> getPendingTransfersFromQueue(){
		
		
		// Returns null until the first add. After that it returns the live queue itself, not a
		// copy.
		return transferQueue;
	}
   
   
   public static void main(String[] args) {
	System.out.println(getPendingTransfersFromQueue());  
}
}
