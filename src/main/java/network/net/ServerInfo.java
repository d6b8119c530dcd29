/*
 * Takes a one-time snapshot of a ServerSocket's bound address and port at construction and exposes
 * it through getters; later changes to the socket are not reflected.
 */
package network.net;

import java.io.StringWriter;
import java.net.ServerSocket;

public class ServerInfo {

	private String localIP = "";
	
	private String localName = "";
	
	private int port = -1;
	
	/**
	 * Constructor
	 * @param ss
	 */
	public ServerInfo( ServerSocket ss ) {
		
		localIP = ss.getInetAddress().getHostAddress();
		// Filled with the same host address string as localIP, not a looked-up host name.
		localName = ss.getInetAddress().getHostAddress();
		port =      ss.getLocalPort();
	}

	/**
	 * Get the local ip
	 * @return
	 */
	public String getLocalIP() {
		
		return localIP;
	}
	
	/**
	 * Get the local name
	 * @return
	 */
	public String getLocalName() {
		
		return localName;
	}
	
	/**
	 * Get the port number
	 * @return
	 */
	public int getPort() {
		
		return port;
	}
	
	/**
	 * To string
	 * @return
	 */
	@Override
	public String toString() {
		
		// Produces three newline-terminated key=value lines.
		StringWriter sw = new StringWriter();
		sw.write("localIP="   + localIP   + "\n" );
		sw.write("localName=" + localName + "\n" );
		sw.write("port="      + port      + "\n" );
		
		return sw.toString();
	}
}
