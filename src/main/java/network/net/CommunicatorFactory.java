/*
 * Builds Communicator objects in four styles: a server side from an accepted SSL socket, or a
 * client side with a password, with an encrypted certificate, or with neither. Every communicator
 * from one factory shares its acceptor, system version, packet size and certificate manager,
 * except in the last style, which gets only the acceptor. Loading the class also rewrites a
 * JVM-wide TLS security property.
 */
package network.net;

import java.security.Security;

import javax.net.ssl.SSLSocket;

import security.CertificateManager;
import security.CertificateManagerFactory;
import security.EncryptedCertificate;

/**
 * Factory to create various communicators.
 */
public class CommunicatorFactory {

	static {
		// NetworkConstants enables only anonymous DH suites, which the JDK disables by default.
		// Every PipelineServer and communicator is made through a factory, so this runs before the
		// process makes its first TLS factory.
		String disabled = Security.getProperty("jdk.tls.disabledAlgorithms");
		if (disabled != null) {
			// The pattern drops a whole "anon" entry together with its leading comma, so "SSLv3,
			// anon, NULL" becomes "SSLv3, NULL".
			Security.setProperty("jdk.tls.disabledAlgorithms",
					disabled.replaceAll("(^|,)\\s*anon\\s*(?=,|$)", ""));
		}
	}

	private final Acceptor acceptor;
	private final int systemVersion;
	private final int packetSize;
	private final CertificateManager certificateManager;

	public CommunicatorFactory(Acceptor acceptor, int systemVersion, int packetSize){
		this.acceptor = acceptor;
		this.systemVersion = systemVersion;
		this.packetSize = packetSize;
		// Fetched once, so every communicator this factory builds with a manager shares the same
		// one.
		this.certificateManager = CertificateManagerFactory.getCertificateManager();
	}

	public Acceptor getAcceptor() {
		return acceptor;
	}

	public CertificateManager getCertificateManager() {
		return certificateManager;
	}

	public int getPacketSize() {
		return packetSize;
	}

	public int getSystemVersion() {
		return systemVersion;
	}

	public Communicator createCommunicator(String uuid, SSLSocket socket){
		return new Communicator(uuid, socket, acceptor, systemVersion, packetSize,
				certificateManager);
	}

	public Communicator createCommunicator(String uuid, String webClientID, String address, int port,
			String userName, String password){

		return new Communicator(uuid, webClientID, address, port, acceptor, userName, password,
				systemVersion, packetSize, certificateManager);
	}

	public Communicator createCommunicator(String uuid, String webClientID, String address, int port,
			EncryptedCertificate encryptedCertificate){
		return new Communicator(uuid, webClientID, address, port, acceptor, encryptedCertificate,
				systemVersion, packetSize, certificateManager);
	}

	// cert limited client
	public Communicator createCommunicator(String uuid, String address, int port){
		return new Communicator(uuid, address, port, acceptor);
	}

}
