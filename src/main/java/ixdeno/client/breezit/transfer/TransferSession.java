/*
 * Abstract session base with an id string, a package-private status read by SessionManager's
 * cleanup, and a cleanup hook.
 */
package ixdeno.client.breezit.transfer;

public abstract class TransferSession {

	public String uuidStr;

	short transferStatus = 0;

	public TransferSession() {
		uuidStr = "";
	}

	abstract void cleanup();

}
