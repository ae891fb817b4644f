/*
 * Callback told when a contacts read ends and whether contacts loaded.
 */
package ixdeno.client.contacts;

public abstract interface ContactsReadStateListener 
{
	public abstract void contactsReadCompleted(boolean contactsLoaded);
}
