/*
 * CFile subtype adding no state or behaviour; the file flag comes from the caller.
 */
package ixdeno.client.service.model;

public class Folder extends CFile{

	public Folder(String name, boolean is_file) {
		super(name, is_file);
		
	}
	
}
