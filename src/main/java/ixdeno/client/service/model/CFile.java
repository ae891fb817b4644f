/*
 * Named entry flagged as file or not; equality and hashing use only the name, so a CFile also
 * equals a String holding that name, and a null name equals nothing.
 */
package ixdeno.client.service.model;

public class CFile {

	public String name;
	public boolean is_file;
	
	public CFile(String name, boolean is_file) {
		this.name = name;
		this.is_file = is_file;
	}

	public String toString() {
		return this.name;
	}
	
	public boolean equals(Object obj) {
		if(this.name == null)
			return false;
		if(obj instanceof CFile)
			return this.name.equals(((CFile) obj).name);
		return this.name.equals(obj);
	}
	public int hashCode(){
		if(this.name == null)
			return 0;
		return this.name.hashCode();
	}
}
