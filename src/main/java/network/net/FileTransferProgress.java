/*
 * Mutable record of one transfer's progress. The communicator ID, file path and total size are
 * fixed at construction, the byte count is replaced as the transfer proceeds, and the source and
 * destination paths are set separately.
 */
package network.net;

/**
 * This is a container class to hold information relating to the progress of a file being transferred.
 */
public class FileTransferProgress {

    private final Long totalSize;
    private Long bytesTransfered;
    private final String filePath;
    private final String communicatorID;
    /**
     * srcPath and destPath are null until setSrcPath and setDestPath are called; the constructor
     * does not set them.
     */
    private String srcPath;
    private String destPath;

    public FileTransferProgress(String communicatorID, String filePath, Long bytesTransfered, Long totalSize) {
        this.communicatorID = communicatorID;
        this.filePath = filePath;
        this.bytesTransfered = bytesTransfered;
        this.totalSize = totalSize;

    }

    /**
     * Get the number of bytesTransfered
     * @return
     */
    public Long getBytesTransfered() {
        return bytesTransfered;
    }

    public String getCommunicatorID() {
        return communicatorID;
    }

    public String getFilePath() {
        return filePath;
    }

    public Long getTotalSize() {
        return totalSize;
    }

    /**
     * Sets the current amount of bytes that has been sent
     * @param bytesTransfered 
     */
    public void setBytesTransfered(Long bytesTransfered) {
        this.bytesTransfered = bytesTransfered;
    }

    @Override
    public String toString() {
        // Example: communicator c1, path /x and 40 of 100 bytes give "(in=c1 filePath=/x
        // 40bytes/100bytes" followed by a newline; null values print as null.
        StringBuilder sb = new StringBuilder();
        sb.append("(in=");
        sb.append(communicatorID);
        sb.append(" filePath=");
        sb.append(filePath);
        sb.append(" ");
        sb.append(bytesTransfered);
        sb.append("bytes/");
        sb.append(totalSize);
        sb.append("bytes\n");
        return sb.toString();
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }
}
