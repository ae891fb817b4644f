package ixdeno.client.breezit.model;

/**
 * One row of the share-files transfer history: a sent or received file and how its transfer
 * ended.
 */
public class TransferHistoryChild {

    private String transferStatus;
    private String filePath;
    private String name;
    private String size;
    private long lastModified;

    public TransferHistoryChild() {}

    public String getTransferStatus() {
        return transferStatus;
    }

    public void setTransferStatus(String transferStatus) {
        this.transferStatus = transferStatus;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
