/*
 * Runs one side of a framed TLS session on its own thread. run first calls init: a client opens
 * the socket and sends its login, while a server reads the peer's login and checks it. Then preRun
 * reports the connection, and the loop reads length-prefixed XML frames and passes each command to
 * receiveCommand. The loop ends on a bye frame, on lastCommand or on a read error, and cleanup
 * then closes the socket and reports Not Connected. Outgoing senders queued through executeCommand
 * run on threadPool, which the server's delayed login answer also uses. The stopped flag keeps the
 * read error caused by a deliberate close out of the log.
 */
package network.net;

import data.PreferencesConstants;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import network.net.sender.GoodByeSender;
import network.net.sender.PingSender;
import network.net.sender.Sender;

import pipeline.Constants;
import pipeline.Preferences;

import security.CertificateManager;
import security.EncryptedCertificate;
import security.PipelineCertificate;
import security.Permission;

import signin.SignIn;

/**
 * One end of a TLS connection. A client connects and logs in; a server wraps an accepted socket
 * and checks the login. Then both read framed commands (an int length, then that many bytes of
 * protocol XML) until goodBye, and write through a single-thread pool so frames never interleave.
 * <p>
 * Login: the client sends a "handshake" frame (system version, and a user name with password, a
 * certificate, or nothing). The server answers with a "handshakeReply" frame holding the status
 * and, on success, the connection key the client's file transfer link presents later.
 */
public abstract class AbstractCommunicator extends Thread {

	private static final Logger logger = Logger.getLogger("AbstractCommunicator");

	/**
	 * Command names of the two login frames: readFrame throws when the first frame a side reads
	 * does not carry the command it expects.
	 */
	private static final String HANDSHAKE = "handshake";
	private static final String HANDSHAKE_REPLY = "handshakeReply";
	/**
	 * Values of the method parameter: serverInit treats anything other than password or
	 * certificate as AUTHENTICATION_REJECTED, including none and a missing method.
	 */
	private static final String AUTH_PASSWORD = "password";
	private static final String AUTH_CERTIFICATE = "certificate";
	private static final String AUTH_NONE = "none";

	/**
	 * Status texts sent in the handshake reply and passed to communicatorConnectionStatus. The
	 * client compares the received status only with CONNECTED and reports any other text exactly
	 * as it arrived.
	 */
	private static final String CONNECTED = "Connected";
	private static final String NOT_CONNECTED = "Not Connected";
	private static final String AUTHENTICATION_FAILED = "Authentication failed";
	private static final String AUTHENTICATION_REJECTED = "Authentication rejected";
	private static final String HANDSHAKE_FAILED = "Handshake failed";
	private static final String INCOMPATIBLE_VERSIONS = "Incompatible versions";
	private static final String SERVER_NOT_FOUND = "Server not found";
	private static final String BAD_HOSTNAME = "Bad hostname";

	/** Seconds a ping waits for its reply. */
	private static final int PING_TIMEOUT = 3;
	/**
	 * The longest login frame read before the peer is known: a login with a certificate is a few
	 * kilobytes.
	 */
	private static final int MAX_HANDSHAKE_LENGTH = 1 << 20;

	/**
	 * Set by the password client constructor, and by serverInit after a password login. clientInit
	 * chooses the login method from this flag before it looks at encryptedCertificate.
	 */
	protected boolean passwordAuthenticationMethod = false;
	/**
	 * Built from userName once a login succeeds on either side, and null until then.
	 */
	protected Permission permission = null;
	protected DataOutputStream dataOutputStream = null;
	/**
	 * Starts with no permits, and ping waits on it for up to PING_TIMEOUT seconds. It is protected
	 * so that code outside this class can release the permit when a reply arrives.
	 */
	protected Semaphore pingSemaphore = new Semaphore(0);
	protected String webClientID = null;

	/**
	 * A random ID for this instance, used by getID, in statuses and in log lines. It is separate
	 * from communicatorUUID, which the caller supplies and which is passed with every status
	 * report.
	 */
	private final String id = UUID.randomUUID().toString();
	private final String communicatorUUID;
	private final boolean client;
	private final int systemVersion;
	private final int packetSize;
	private final CertificateManager certificateManager;
	private String address;
	private int port;
	private String userName = null;
	private String password = null;
	private EncryptedCertificate encryptedCertificate = null;
	private SSLSocket socket = null;
	private DataInputStream dataInputStream = null;
	private OutputStream rawOutputStream = null;
	/**
	 * init resets this, so it counts from the connection attempt and not from construction.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Lower-case hex SHA-256 of the password. It is null for certificate logins and for logins
	 * without credentials.
	 */
	private String hashword = null;
	/**
	 * The server generates this as a random UUID. The client takes it from the CONNECTED reply.
	 */
	private String connectionKey = null;
	private NetworkThreadPool threadPool = new NetworkThreadPool(new LinkedBlockingQueue<Runnable>());
	/**
	 * Written by other threads and read by the read loop before each frame, hence volatile.
	 */
	private volatile boolean lastCommand = false;
	private volatile boolean stopped = false;
	/**
	 * serverInit sets this after an accepted login so that preRun sends the CONNECTED reply only
	 * after the connection is registered. Clients never set it.
	 */
	private boolean handshakeReplyPending = false;

	/**
	 * Server side: wraps a socket the PipelineServer accepted.
	 */
	protected AbstractCommunicator(String uuid, SSLSocket socket, int systemVersion, int packetSize,
			CertificateManager certificateManager) {
		this.communicatorUUID = uuid;
		this.client = false;
		this.socket = socket;
		this.systemVersion = systemVersion;
		this.packetSize = packetSize;
		this.certificateManager = certificateManager;
		// Address and port here belong to the remote peer, so server-side statuses name the
		// client.
		this.address = socket.getInetAddress().getHostAddress();
		this.port = socket.getPort();
		// The accepted socket already exists, so the streams open here rather than in init, and a
		// failure is only logged.
		try {
			openStreams();
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Unable to open the streams of an accepted connection", ex);
		}
	}

	/**
	 * Client side, logging in with a user name and password.
	 */
	protected AbstractCommunicator(String uuid, String webClientID, String address, int port, String userName,
			String password, int systemVersion, int packetSize, CertificateManager certificateManager) {
		this(uuid, webClientID, address, port, systemVersion, packetSize, certificateManager);
		this.userName = userName;
		this.password = password;
		// This flag, and not a non-null password, is what makes clientInit send a password login.
		this.passwordAuthenticationMethod = true;
	}

	/**
	 * Client side, logging in with a certificate.
	 */
	protected AbstractCommunicator(String uuid, String webClientID, String address, int port,
			EncryptedCertificate encryptedCertificate, int systemVersion, int packetSize,
			CertificateManager certificateManager) {
		this(uuid, webClientID, address, port, systemVersion, packetSize, certificateManager);
		// With passwordAuthenticationMethod false and a certificate set, clientInit sends the
		// certificate method.
		this.encryptedCertificate = encryptedCertificate;
	}

	/**
	 * Client side with no credentials: it only finds out whether a server answers there.
	 */
	protected AbstractCommunicator(String uuid, String address, int port) {
		// With no credentials clientInit sends the none method. The server answers
		// AUTHENTICATION_REJECTED, and init returns false after reporting that status, which shows
		// that a server answered. The packet size is parsed from preferences, so a missing or
		// non-numeric value throws NumberFormatException here.
		this(uuid, null, address, port, Constants.systemVersion,
				Integer.parseInt(Preferences.getPreferences().getPref(PreferencesConstants.KEY_NetworkPacketSize)), null);
	}

	/**
	 * Shared by every client constructor. The socket and streams stay null until clientInit
	 * connects.
	 */
	private AbstractCommunicator(String uuid, String webClientID, String address, int port, int systemVersion,
			int packetSize, CertificateManager certificateManager) {
		this.communicatorUUID = uuid;
		this.client = true;
		this.webClientID = webClientID;
		this.address = address;
		this.port = port;
		this.systemVersion = systemVersion;
		this.packetSize = packetSize;
		this.certificateManager = certificateManager;
	}

	/**
	 * Runs once per connection: from the server constructor, or from clientInit after the TLS
	 * handshake. The output is buffered, so every writer has to flush, as writeFrame does.
	 */
	private void openStreams() throws IOException {
		// The input is not buffered: a file transfer reads chunks straight from the socket, and a
		// buffer would swallow the frames that follow.
		dataInputStream = new DataInputStream(socket.getInputStream());
		rawOutputStream = socket.getOutputStream();
		dataOutputStream = new DataOutputStream(new BufferedOutputStream(rawOutputStream));
	}

	@Override
	public void run() {
		// A failed init has already reported its status. The socket is closed and queued senders
		// are dropped without reporting Not Connected.
		if (!init()) {
			closeSocket();
			threadPool.shutdownNow();
			return;
		}
		preRun();
		try {
			// The flag is checked only before each read, so lastCommand() takes effect after the
			// current receiveCommand returns.
			while (!lastCommand) {
				int length = dataInputStream.readInt();
				// A zero or negative length is skipped without reading a body, so a bare 0 int
				// works as an empty frame.
				if (length <= 0) {
					continue;
				}
				byte[] bytes = new byte[length];
				dataInputStream.readFully(bytes);
				XMLProtocolParser parser = new XMLProtocolParser(new String(bytes));
				// A frame that fails to parse or has no command is dropped, and the loop goes on.
				if (!parser.tryParse() || parser.getCommand() == null) {
					continue;
				}
				// A bye frame never reaches receiveCommand. It leads to cleanup just as a closed
				// stream does.
				if (Command.BYE.equals(parser.getCommand())) {
					break;
				}
				receiveCommand(parser.getCommand(), parser.getParameterMapping());
			}
		} catch (IOException ex) {
			if (!stopped) {
				logger.log(Level.FINE, "Connection " + getID() + " closed: " + ex);
			}
		}
		cleanup();
	}

	/**
	 * Client: connects, starts TLS and logs in. Server: reads and checks the client's login; the
	 * answer goes out in preRun, once the connection is registered.
	 *
	 * @return false when no connection came about; its status has then been reported
	 */
	protected boolean init() {
		startTime = System.currentTimeMillis();
		return client ? clientInit() : serverInit();
	}

	/**
	 * Returns true only when the reply status is CONNECTED and the reply carries a connection key.
	 * Every path that returns false goes through failed, so each failed attempt reports exactly
	 * one status.
	 */
	private boolean clientInit() {
		try {
			// Uses the JVM's default SSL context, so whether the server certificate is trusted
			// depends on its default trust store.
			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			socket = (SSLSocket) factory.createSocket(address, port);
		} catch (UnknownHostException ex) {
			return failed(BAD_HOSTNAME);
		} catch (IOException ex) {
			return failed(SERVER_NOT_FOUND);
		}
		try {
			socket.setEnabledCipherSuites(NetworkConstants.sslCipherSuite);
			// The TLS handshake is started explicitly, so its errors reach the catch below as
			// HANDSHAKE_FAILED instead of surfacing on the first write.
			socket.startHandshake();
			openStreams();

			List<DataObject> login = new LinkedList<DataObject>();
			login.add(new DataObject("systemVersion", systemVersion));
			if (passwordAuthenticationMethod) {
				login.add(new DataObject("method", AUTH_PASSWORD));
				login.add(new DataObject("username", userName));
				login.add(new DataObject("password", password));
			} else if (encryptedCertificate != null) {
				login.add(new DataObject("method", AUTH_CERTIFICATE));
				login.add(new DataObject("certificate", encryptedCertificate.toXML()));
			} else {
				login.add(new DataObject("method", AUTH_NONE));
			}
			writeFrame(XMLProtocolGenerator.generate(HANDSHAKE, login));

			// Blocks until the server answers. A frame with another command or a bad length
			// throws, which becomes HANDSHAKE_FAILED.
			Map<String, DataObject> reply = readFrame(HANDSHAKE_REPLY);
			String status = value(reply, "status");
			// A reply without a status is reported as HANDSHAKE_FAILED. Any other refusal, for
			// example Incompatible versions, is reported as the server sent it.
			if (!CONNECTED.equals(status)) {
				return failed(status == null ? HANDSHAKE_FAILED : status);
			}
			connectionKey = value(reply, "connectionKey");
			if (connectionKey == null) {
				// Thrown into the catch below, so a CONNECTED reply without a key is reported as
				// HANDSHAKE_FAILED.
				throw new HandshakeFailedException("no connection key");
			}
			// Null for certificate logins, because hash returns null for a null password.
			hashword = hash(password);
			permission = new Permission(userName);
			return true;
		} catch (Exception ex) {
			logger.log(Level.FINE, "Handshake with " + address + ":" + port + " failed", ex);
			return failed(HANDSHAKE_FAILED);
		}
	}

	/**
	 * refusal ends up null only for an accepted login. Every rejecting branch sets it, and
	 * exceptions map it to INCOMPATIBLE_VERSIONS or HANDSHAKE_FAILED.
	 */
	private boolean serverInit() {
		String refusal;
		try {
			Map<String, DataObject> login = readFrame(HANDSHAKE);
			// A missing systemVersion means parseInt(null), which throws NumberFormatException, so
			// the login ends as HANDSHAKE_FAILED rather than INCOMPATIBLE_VERSIONS.
			if (Integer.parseInt(value(login, "systemVersion")) != systemVersion) {
				throw new IncompatibleVersionException();
			}
			String method = value(login, "method");
			if (AUTH_PASSWORD.equals(method)) {
				String name = value(login, "username");
				String pw = value(login, "password");
				// The server keeps only the hash of the password it received; its password field
				// stays null.
				if (SignIn.check(name, pw)) {
					userName = name;
					hashword = hash(pw);
					passwordAuthenticationMethod = true;
					refusal = null;
				} else {
					refusal = AUTHENTICATION_FAILED;
				}
			} else if (AUTH_CERTIFICATE.equals(method)) {
				// Refused by default, so an exception while parsing, verifying or decrypting
				// leaves the refusal in place.
				refusal = AUTHENTICATION_FAILED;
				try {
					EncryptedCertificate ec = EncryptedCertificate.fromXML(value(login, "certificate"));
					// decrypt runs only after the signature has been verified. A null result from
					// either step also refuses the login.
					PipelineCertificate pc = certificateManager.verifySignature(ec) ? certificateManager.decrypt(ec) : null;
					if (pc != null) {
						encryptedCertificate = ec;
						userName = pc.getUsername();
						refusal = null;
					}
				} catch (Exception ex) {
					logger.log(Level.FINE, "Certificate refused", ex);
				}
			} else {
				refusal = AUTHENTICATION_REJECTED;
			}
		} catch (IncompatibleVersionException ex) {
			refusal = INCOMPATIBLE_VERSIONS;
		} catch (Exception ex) {
			logger.log(Level.FINE, "Handshake from " + address + ":" + port + " failed", ex);
			refusal = HANDSHAKE_FAILED;
		}
		// On refusal the reply is written directly from this thread, because neither the pool nor
		// the read loop will start.
		if (refusal != null) {
			try {
				writeFrame(handshakeReply(refusal));
			} catch (IOException ex) {
				// the client is gone already
			}
			// a login without credentials is a ping, which is routine
			logger.log(AUTHENTICATION_REJECTED.equals(refusal) ? Level.FINE : Level.INFO,
					"Login from {0} refused: {1}", new Object[]{address, refusal});
			return false;
		}
		// A new random key for each accepted connection. preRun sends it with the CONNECTED reply.
		connectionKey = UUID.randomUUID().toString();
		permission = new Permission(userName);
		handshakeReplyPending = true;
		return true;
	}

	/**
	 * Only a CONNECTED reply carries connectionKey, which clientInit then requires.
	 */
	private String handshakeReply(String status) {
		List<DataObject> reply = new LinkedList<DataObject>();
		reply.add(new DataObject("status", status));
		if (CONNECTED.equals(status)) {
			reply.add(new DataObject("connectionKey", connectionKey));
		}
		return XMLProtocolGenerator.generate(HANDSHAKE_REPLY, reply);
	}

	/**
	 * Reports the status and returns false, so callers can report and return in one statement.
	 */
	private boolean failed(String status) {
		communicatorConnectionStatus(communicatorUUID, createStatus(status));
		return false;
	}

	private ConnectionStatus createStatus(String status) {
		return new ConnectionStatus(status, getID(), userName, address, port);
	}

	/**
	 * The length written is the UTF-8 byte count, not the character count: five characters
	 * including one é give length 6. The flush pushes the frame out of the buffered stream.
	 */
	private void writeFrame(String xml) throws IOException {
		byte[] xmlBytes = xml.getBytes(StandardCharsets.UTF_8);
		dataOutputStream.writeInt(xmlBytes.length);
		dataOutputStream.write(xmlBytes);
		dataOutputStream.flush();
	}

	/**
	 * Used only for the two login frames. The length is bounded before the array is allocated, so
	 * a claimed length of 2^20 + 1 throws before any body is read.
	 */
	private Map<String, DataObject> readFrame(String expectedCommand) throws IOException, HandshakeFailedException {
		int length = dataInputStream.readInt();
		if (length <= 0 || length > MAX_HANDSHAKE_LENGTH) {
			throw new HandshakeFailedException("bad frame length " + length);
		}
		byte[] bytes = new byte[length];
		dataInputStream.readFully(bytes);
		XMLProtocolParser parser = new XMLProtocolParser(new String(bytes, StandardCharsets.UTF_8));
		if (!parser.tryParse() || !expectedCommand.equals(parser.getCommand())) {
			throw new HandshakeFailedException("expected " + expectedCommand);
		}
		return parser.getParameterMapping();
	}

	/**
	 * Returns null both when the key is missing and when it was sent with a null value.
	 */
	private static String value(Map<String, DataObject> frame, String key) {
		DataObject data = frame.get(key);
		return data == null ? null : data.getValue();
	}

	/**
	 * Produces 64 lower-case hex digits, two for each byte of the SHA-256 digest (byte 0x0a gives
	 * "0a"). A null input or a failed digest gives null.
	 */
	private static String hash(String word) {
		if (word == null) {
			return null;
		}
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(word.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Reports the connection. A server registers it before the login answer goes out, so the
	 * client's file transfer link always finds it.
	 */
	protected void preRun() {
		if (handshakeReplyPending) {
			handshakeReplyPending = false;
			// The latch holds the pool's thread until registration returns. Queuing the answer
			// before the report keeps it ahead of anything the report itself queues.
			final CountDownLatch registered = new CountDownLatch(1);
			final String reply = handshakeReply(CONNECTED);
			// queued first, so whatever registration sets off is written after the answer
			executeCommand(new Sender() {
				@Override
				public void run() {
					try {
						registered.await();
						writeFrame(reply);
					} catch (Exception ex) {
						logger.log(Level.FINE, "Unable to answer the login of " + getID(), ex);
					}
				}
			});
			communicatorConnectionStatus(communicatorUUID, createStatus(CONNECTED));
			// Releases the queued answer once the connection is registered.
			registered.countDown();
		} else {
			// A client reports right away, because its login already finished in clientInit.
			communicatorConnectionStatus(communicatorUUID, createStatus(CONNECTED));
		}
	}

	/**
	 * Called on this thread for every frame except bye, in arrival order. The next frame is not
	 * read until this returns.
	 */
	protected abstract void receiveCommand(String command, Map<String, DataObject> parameterMapping);

	/**
	 * Called from preRun and cleanup, and on the client for each failed connection attempt.
	 */
	protected abstract void communicatorConnectionStatus(String communicatorUUID, ConnectionStatus cs);

	public abstract void communicatorProblemReply(String communicatorUUID, ProblemReply problemReply);

	/**
	 * Closes the connection and reports "Not Connected".
	 */
	protected void cleanup() {
		// shutdown stops the pool from accepting new senders, so later executeCommand calls are
		// dropped.
		stopped = true;
		threadPool.shutdown();
		closeSocket();
		communicatorConnectionStatus(communicatorUUID, createStatus(NOT_CONNECTED));
	}

	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ex) {
			logger.log(Level.FINE, "Unable to close the socket of " + getID(), ex);
		}
	}

	/**
	 * Once the pool has shut down, execute rejects, and the command is dropped with only a FINE
	 * log. The caller sees no error.
	 */
	public void executeCommand(Sender sender) {
		try {
			threadPool.execute(sender);
		} catch (RejectedExecutionException ex) {
			logger.log(Level.FINE, "Connection {0} is closed; a command was dropped", getID());
		}
	}

	/**
	 * The read loop ends after the command being handled now, without reading again.
	 */
	public void lastCommand() {
		lastCommand = true;
	}

	public void sendBye() {
		// Queued like any other sender, so bye goes out after the senders already waiting.
		executeCommand(new GoodByeSender(dataOutputStream));
	}

	/**
	 * Says goodbye to the peer and closes the connection.
	 */
	public void stopCommunicator() {
		// Bye is queued before shutdown so it is still written. The pool gets up to PING_TIMEOUT
		// seconds to drain before the socket closes, after which the read loop fails and runs
		// cleanup.
		stopped = true;
		sendBye();
		threadPool.shutdown();
		try {
			threadPool.awaitTermination(PING_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			// Restores the interrupt flag that the catch cleared.
			Thread.currentThread().interrupt();
		}
		closeSocket();
	}

	/**
	 * Drops a connection whose peer stopped answering.
	 */
	public void timeoutCommunicator() {
		stopped = true;
		// shutdownNow drops queued senders and interrupts the running one, so nothing more is sent
		// to a silent peer.
		threadPool.shutdownNow();
		closeSocket();
	}

	/**
	 * @return whether the peer answered a ping within a few seconds
	 */
	public boolean ping() {
		// Drained first so that a permit left by a late reply to an earlier ping cannot count for
		// this one.
		pingSemaphore.drainPermits();
		executeCommand(new PingSender(dataOutputStream));
		try {
			// False after three seconds without a permit, or when this thread is interrupted.
			return pingSemaphore.tryAcquire(PING_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public boolean isClient() {
		return client;
	}

	protected DataOutputStream getDataOutputStream() {
		return dataOutputStream;
	}

	protected DataInputStream getDataInputStream() {
		return dataInputStream;
	}

	public OutputStream getRawOutputStream() {
		return rawOutputStream;
	}

	protected NetworkThreadPool getThreadPool() {
		return threadPool;
	}

	protected void setThreadPoolQueue(LinkedBlockingQueue<Runnable> queue) {
		// Senders already queued on the old pool still run after shutdown; new ones go to the
		// replacement.
		threadPool.shutdown();
		threadPool = new NetworkThreadPool(queue);
	}

	public int getLocalPort() {
		// -1 while a client has not yet connected.
		return socket == null ? -1 : socket.getLocalPort();
	}

	public String getID() {
		return id;
	}

	public String getCommunicatorUUID() {
		return communicatorUUID;
	}

	public String getWebClientID() {
		return webClientID;
	}

	public void setWebClientID(String webClientID) {
		this.webClientID = webClientID;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public EncryptedCertificate getEncryptedCertificate() {
		return encryptedCertificate;
	}

	public int getSystemVersion() {
		return systemVersion;
	}

	public int getPacketSize() {
		return packetSize;
	}

	public CertificateManager getCertificateManager() {
		return certificateManager;
	}

	public SSLSocket getSocket() {
		return socket;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getHashword() {
		return hashword;
	}

	public String getConnectionKey() {
		return connectionKey;
	}
}
