package network;

import data.PreferencesConstants;
import data.URL;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pipeline.Constants;
import pipeline.Preferences;

/**
 * This keeps track of all the info necessary to connect to a host.<br>
 * The isLocal() method caches the local machine addresses for future
 * references.
 */
public class PLConnection {

	public String fqdn;
	public String IPAddress;
	public int port;
	public String username;
	public String password;
	public String communicatorID;
	public boolean isAdmin;
	private boolean isLocalExplicit;

	/**
	 * Creates a new info for connections in the client to connect to a server
	 *
	 * @param fqdn
	 *            - the fully-qualified domain name of the server
	 * @param port
	 *            - the port to connect to the server
	 * @param username
	 *            - the username of who is connecting to the server
	 * @param password
	 *            - the password of who is conencting to the server
	 * @param communicatorID
	 *            - the communicator ID of who is connecting to the server (Set as null if you don't know)
	 */
	public PLConnection(String fqdn, int port, String username, String password, String communicatorID) {
		// Never want to connect to client name on client side
		if (!Constants.isServer() && fqdn.contains(URL.CLIENT)) {
			// On the client, any name containing URL.CLIENT is replaced by localhost before
			// resolution.
			fqdn = "localhost";
		}
		this.fqdn = fqdn;
		try {
			this.IPAddress = ConnectionManager.getHostAddress(this.fqdn);
		} catch (Exception e) {
			this.IPAddress = null;
		}
		// Even if we cannot resolve the ip address, keep going
		if (this.IPAddress == null) {
			if (!fqdn.equals(URL.CLIENT)) {
			}
			// Unresolvable hosts get "" instead of null, so equals and hashCode can call methods
			// on IPAddress.
			this.IPAddress = "";
		}

		this.port = port;
		this.username = username;
		this.password = password;
		this.communicatorID = communicatorID;
		// In the CLI, isLocal() checks names only and never looks up addresses.
		this.isLocalExplicit = Constants.isCLI();
	}

	@Override
	public Object clone() {
		// Built through the constructor, so the host is resolved again and isLocalExplicit is
		// recomputed. isAdmin has to be copied by hand.
		PLConnection clone = new PLConnection(this.fqdn, this.port, this.username, this.password, this.communicatorID);
		clone.isAdmin = this.isAdmin;
		return clone;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// only the IP address and port are compared
		if (o instanceof PLConnection) {
			PLConnection plc = (PLConnection) o;
			// Only IP and port are compared, so two different host names that resolve to the same
			// address are equal. Two unresolved hosts ("" each) on the same port are also equal.
			if (plc.IPAddress.equals(this.IPAddress) && plc.port == this.port) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hash = this.fqdn.hashCode() + this.IPAddress.hashCode() + this.port;
		if (this.username != null) {
			hash += this.username.hashCode();
		}
		if (this.password != null) {
			hash += this.password.hashCode();
		}
		if (this.communicatorID != null) {
			hash += this.communicatorID.hashCode();
		}
		return hash;
	}

	public String getHostAndPort() {
		// Port 8001 is left off, so host:8001 shows as "host" but host:9000 shows as "host:9000".
		if (this.port == URL.DEFAULT_PORT) {
			return this.fqdn;
		}
		return this.fqdn + ":" + this.port;
	}

	public String getHostAndPortAlways() {
		return this.fqdn + ":" + this.port;
	}

	/** Caching. Really only matters on the Server side */
	private static volatile List<String> machineAddresses;

	/**
	 * Checks whether this connection points to the local machine. On the server
	 * the addresses of the local network interfaces are cached.
	 */
	public boolean isLocal() {

		if (!isLocalExplicit) {
			// on the client the client name is always local
			if (!Constants.isServer() && fqdn.equals(URL.CLIENT)) {
				return true;
			}

			// Find all addresses on local machine
			if (Constants.isServer()) {

				// An empty list counts as not built, so a failed or empty interface scan is
				// retried on the next call.
				if (machineAddresses == null || machineAddresses.isEmpty()) {
					synchronized (PLConnection.class) {
						if (machineAddresses == null || machineAddresses.isEmpty()) {

							machineAddresses = new LinkedList<String>();

							try {
								Enumeration<NetworkInterface> nicsEnum = NetworkInterface.getNetworkInterfaces();
								while (nicsEnum.hasMoreElements()) {
									NetworkInterface nic = nicsEnum.nextElement();
									Enumeration<InetAddress> addresses = nic.getInetAddresses();
									while (addresses.hasMoreElements()) {
										InetAddress addr = addresses.nextElement();
										machineAddresses.add(addr.getHostAddress());
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}
					}
				}
			}

			/* loopback names */
			if (fqdn.equals("localhost") || fqdn.equals("127.0.0.1")) {
				return true;
			}

			/* compare against the local machine addresses */
			if (Constants.isServer()) {
				try {
					for (String address : machineAddresses) {
						// IPAddress is "" for unresolved hosts, so those never match a local
						// address.
						if (address.equals(this.IPAddress)) {
							return true;
						}
					}

					/* nothing found return false */
					return false;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			/* the default is to say not local */
			return false;

		} else {
			return isLocalExplicit();
		}
	}

	public boolean isLocalExplicit() {
		// on the client the client name is always local
		if (!Constants.isServer() && fqdn.equals(URL.CLIENT)) {
			return true;
		}

		/* loopback names */
		if (fqdn.equals("localhost") || fqdn.equals("127.0.0.1")) {
			return true;
		}
		return false;

	}

	/**
	 * Checks whether the given hostname refers to the local machine.
	 * @param hostname the hostname to check
	 * @return true if the hostname is local
	 */
	public static boolean isLocal(String hostname) {
		// on the client the client name is always local
		if (!Constants.isServer() && hostname.equals(URL.CLIENT)) {
			return true;
		}

		// resolve to IP address for comparison later
		String ip = null;

		/* loopback names */
		if (hostname.equals("localhost") || hostname.equals("127.0.0.1")) {
			return true;
		}

		try {
			ip = ConnectionManager.getHostAddress(hostname);
		} catch (Exception ex) {
			// A failed lookup gives "", which matches no interface address.
			ip = "";
		}

		if (Constants.isServer()) {
			/* check hostname */
			String prefHostname = Preferences.getPreferences().getPref(PreferencesConstants.KEY_Hostname);

			// On the server, the configured hostname counts as local even if resolving it fails.
			if (prefHostname != null && hostname.equalsIgnoreCase(prefHostname)) {
				return true;
			}

			// Find all addresses on local machine

			if (machineAddresses == null || machineAddresses.isEmpty()) {
				synchronized (PLConnection.class) {
					if (machineAddresses == null || machineAddresses.isEmpty()) {

						machineAddresses = new LinkedList<String>();

						try {
							Enumeration<NetworkInterface> nicsEnum = NetworkInterface.getNetworkInterfaces();
							while (nicsEnum.hasMoreElements()) {
								NetworkInterface nic = nicsEnum.nextElement();
								Enumeration<InetAddress> addresses = nic.getInetAddresses();
								while (addresses.hasMoreElements()) {
									InetAddress addr = addresses.nextElement();
									machineAddresses.add(addr.getHostAddress());
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}
				}
			}
		}

		/* compare against the local machine addresses */
		if (Constants.isServer()) {
			try {
				for (String address : machineAddresses) {
					if (address.equals(ip)) {
						return true;
					}
				}

				/* nothing found return false */
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		/* the default is to say not local */

		return false;

	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("FQDN: ").append(this.fqdn).append('\n');
		sb.append("IP Address: ").append(this.IPAddress).append('\n');
		sb.append("Port: ").append(this.port).append('\n');
		sb.append("Username: ").append(this.username).append('\n');
		sb.append("Password: ").append(this.password != null ? "********" : "null").append('\n');
		sb.append("Communicator: ").append(this.communicatorID).append('\n');
		return sb.toString();
	}
}
