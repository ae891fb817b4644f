/*
 * A CFile subtype marking a directory entry; it adds no state of its own.
 */
package ixdeno.client.beam.model;

public class Folder extends CFile {

    public Folder(String name, boolean isFile) {
        super(name, isFile);
    }

    public Folder(String name, boolean isFile, boolean isSecure, String macAddress) {
        super(name, isFile, isSecure, macAddress);
    }
}
