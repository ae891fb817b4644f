/*
 * Describes one file-system entry by name, with flags for file-versus-folder and secure, plus an
 * optional MAC address. Identity is the name alone, so equals and hashCode both derive from it.
 */
package ixdeno.client.beam.model;

public class CFile {

    public String macAddress = null;
    public String name;
    public boolean isFile;
    public boolean isSecure;

    /**
     * This constructor leaves isSecure false and macAddress null.
     */
    public CFile(String name, boolean isFile) {
        this.name = name;
        this.isFile = isFile;
    }

    public CFile(String name, boolean isFile, boolean isSecure, String macAddress) {
        this.name = name;
        this.isFile = isFile;
        this.isSecure = isSecure;
        this.macAddress = macAddress;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Entries are equal when their names match, whatever their flags or MAC; a bare String equal
     * to the name also matches. A null name never equals anything, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (name == null) {
            return false;
        } else {
            return obj instanceof CFile ? name.equals(((CFile) obj).name) : name.equals(obj);
        }
    }

    /**
     * Returns 0 for a null name, consistent with equals using only the name.
     */
    @Override
    public int hashCode() {
        if (name == null) {
            return 0;
        } else {
            return name.hashCode();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setIsFile(boolean isFile) {
        this.isFile = isFile;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public void setIsSecure(boolean isSecure) {
        this.isSecure = isSecure;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
