/*
 * Holds one immutable status report; all fields are final, set by the single constructor, and read
 * back through getters.
 */
package network.net;

import java.io.Serializable;

/**
 * The state of one connection as a communicator reports it, for example "Connected",
 * "Not Connected", "Authentication failed" or "Server not found".
 */
public class ConnectionStatus implements Serializable {

	static final long serialVersionUID = 1;

	private final String currentStatus;
	private final String communicatorID;
	private final String username;
	private final String address;
	private final int port;

	public ConnectionStatus(String currentStatus, String communicatorID, String username, String address, int port) {
		this.currentStatus = currentStatus;
		this.communicatorID = communicatorID;
		this.username = username;
		this.address = address;
		this.port = port;
	}

	public String getCurrentStatus() {
		return currentStatus;
	}

	public String getCommunicatorID() {
		return communicatorID;
	}

	public String getUsername() {
		return username;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return currentStatus + " (" + username + "@" + address + ":" + port + ", " + communicatorID + ")";
	}
}
