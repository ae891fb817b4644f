/*
 * Holds one transfer history record as plain strings, plus a checked flag that the list adapter
 * toggles when the user ticks a row. Every field except the flag is fixed at construction.
 */
package ixdeno.client.history;

public class HistoryItems {
    private String uuid, sender, receiver, filePath, sendType, expiresIn, senderComments, fileSize, createdTime;
    /**
     * The only mutable field. It starts from the constructor value, which HistoryUtil passes as
     * false.
     */
    private boolean isChecked;

    /**
     * The parameter order differs from the field declaration: fileSize comes before sendType, and
     * createdTime comes before expiresIn.
     */
    public HistoryItems(String uuid, String sender, String receiver, String filePath, String fileSize, String sendType, String createdTime, String expiresIn, String senderComments, boolean isChecked){
        this.uuid = uuid;
        this.sender = sender;
        this.receiver = receiver;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.sendType = sendType;
        this.createdTime = createdTime;
        this.expiresIn = expiresIn;
        this.senderComments = senderComments;
        this.isChecked = isChecked;
    }

    public String getUUID() {
        return uuid;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getSender() {
        return sender;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSendType() {
        return sendType;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getSenderComments() {
        return senderComments;
    }

    public String getFileSize() {
        return fileSize;
    }

    /**
     * Returns whatever text was passed in; HistoryUtil passes an already formatted date.
     */
    public String getCreatedTime() {
        return createdTime;
    }

    public boolean getCheckedStatus(){
        return isChecked;
    }

    public void setCheckedStatus(boolean isChecked){
        this.isChecked = isChecked;
    }
}
