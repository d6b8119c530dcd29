/*
 * Holds one file transfer record: its numeric id, the session and node it belongs to, and the
 * source and destination URLs. Every field is final, set once in the constructor and only read
 * afterward.
 */
package entity.ram;

import data.URL;

/**
 * In memory (RAM) class for one file transfer of a session's node (a FILE_TRANSFER row).
 */
public class FileTransferRAM extends EntityRAM {

	private final long id;
	private final String sessionId;
	private final String nodeName;
	private final URL srcURL;
	private final URL dstURL;

	public FileTransferRAM(long id, String sessionId, String nodeName, URL srcURL, URL dstURL) {
		this.id = id;
		this.sessionId = sessionId;
		this.nodeName = nodeName;
		this.srcURL = srcURL;
		this.dstURL = dstURL;
	}

	public long getId() {
		return id;
	}
	public String getSessionId() {
		return sessionId;
	}
	public String getNodeName() {
		return nodeName;
	}
	public URL getSrcURL() {
		return srcURL;
	}
	public URL getDstURL() {
		return dstURL;
	}
}
