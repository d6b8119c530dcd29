/*
 * Takes a snapshot of one connection at construction, and every field is set once there, so later
 * changes to the socket are not reflected.
 */
package network.net;

import java.io.Serializable;
import java.net.InetAddress;

import javax.net.ssl.SSLSocket;

/**
 * A copy of what is known about one connection, safe to send to another process: the socket's
 * address and port are copied out, the socket itself is not kept. The short form skips the
 * reverse name lookup and the client details.
 */
public class CommunicatorInfo implements Serializable {

	static final long serialVersionUID = 1;

	private final String id;
	private final String username;
	/**
	 * These stay "" and -1 when the socket is null or unconnected, giving readers empty values
	 * rather than null.
	 */
	private String remoteIP = "";
	private String remoteName = "";
	private Integer remotePort = -1;
	private final long lastActivityTime;
	private final long startTime;
	private final String clientVersion;
	private final String clientInterface;
	private final String clientOS;
	private final String hashword;

	public CommunicatorInfo(SSLSocket socket, String id, String userName, long lastActivityTime, long startTime,
			String clientVersion, String clientInterface, String clientOS, String hashword, boolean shortInfo) {
		this.id = id;
		this.username = userName;
		this.lastActivityTime = lastActivityTime;
		this.startTime = startTime;
		this.hashword = hashword;
		if (socket != null && socket.getInetAddress() != null) {
			InetAddress remote = socket.getInetAddress();
			remoteIP = remote.getHostAddress();
			remoteName = shortInfo ? remoteIP : remote.getHostName();
			remotePort = socket.getPort();
		}
		// The short form blanks the client details to "" rather than null.
		this.clientVersion = shortInfo ? "" : clientVersion;
		this.clientInterface = shortInfo ? "" : clientInterface;
		this.clientOS = shortInfo ? "" : clientOS;
	}

	public String getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getRemoteIP() {
		return remoteIP;
	}

	public String getRemoteName() {
		return remoteName;
	}

	public Integer getRemotePort() {
		return remotePort;
	}
}
