/*
 * Listens on an SSL server socket in its own thread and turns each accepted connection into a
 * Communicator built by the factory, then starts that Communicator on its own thread. The acceptor
 * is told of the server's birth once the socket opens and of its death once the loop ends; if the
 * socket cannot be opened it gets a problem reply instead. stopServer only clears a flag, which
 * the loop checks between accepts.
 */
package network.net;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * A general SSL server socket, listening on some port, that after accepting a socket, puts it in a Communicator.
 */
public class PipelineServer extends Thread
{
	private static final Logger logger = Logger.getLogger("PipelineServer");
	/**
	 * Accept timeout in milliseconds; accept returns at least this often, so the loop notices
	 * stopServer within roughly 200 ms.
	 */
	private int acceptTimeOut = 200;
	private final int port;
	private final String requesterID;
	private SSLServerSocket serverSocket = null;
	private boolean listening = true;
	private final Acceptor acceptor;
	private final CommunicatorFactory communicatorFactory;
	
	/**
	 * 
	 * @param communicatorFactory
	 * @param requesterID
	 * @param port
	 */
	public PipelineServer(CommunicatorFactory communicatorFactory, String requesterID, int port)
	{
		this.communicatorFactory = communicatorFactory;
		this.acceptor = communicatorFactory.getAcceptor();
		this.requesterID = requesterID;
		this.port = port;
	}

	/**
	 * Opens the SSL server socket and hands every accepted socket to a new Communicator
	 * until the server is stopped.
	 */
	@Override
	public void run()
	{
		try
		{
			SSLServerSocketFactory factory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
			serverSocket = (SSLServerSocket)factory.createServerSocket(port);
			serverSocket.setEnabledCipherSuites(NetworkConstants.sslCipherSuite);
			serverSocket.setSoTimeout(acceptTimeOut);
			logger.log(Level.FINEST, "Starting a Pipeline Server on port {0}.", String.valueOf(port));
		} catch (IOException ex) {
			// The early return comes before pipelineServerBirth, so a failed start produces
			// neither a birth nor a death callback.
			logger.log(Level.WARNING, "Unable to make SSL server socket!\n", ex);
			ProblemReply problemReply = new ProblemReply("unable to start server", ex.toString(), "port=" + port);
			acceptor.communicatorProblemReply(null, requesterID, problemReply);
			return;
		}
		acceptor.pipelineServerBirth(this, requesterID);
		Communicator com = null;

		while (listening) 
		{
			try
			{
				// A SocketTimeoutException only means no client arrived within the timeout; other
				// I/O errors on accept are dropped as well, and listening continues.
				com = communicatorFactory.createCommunicator(requesterID, (SSLSocket) serverSocket.accept());
				com.setName("Communicator " + com.getID());
				com.start();
			} catch (SocketTimeoutException ex) {
			} catch (IOException ex) { }
		}
		try {
			serverSocket.close();
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Unable to close the server socket\n", ex);
		}
		logger.log(Level.FINEST, "Shutting down the a Pipeline Server on {0}", port);
		acceptor.pipelineServerDeath(this, requesterID);
	}
	
	public int getPort()
	{
		return this.port;
	}
	
	public void stopServer()
	{
		listening = false;
	}
	
	/**
	 * Calling this a second time is caught and logged, because Thread.start throws
	 * IllegalThreadStateException on a thread that has already been started.
	 */
	public void startServer()
	{
		try 
		{
			start();
		}
		catch(IllegalThreadStateException ex)
		{
			logger.log(Level.WARNING, "Trying to start a thread which is alive.", ex);
		}
	}
	
	/**
	 * Get ServerSocket information, return null if the serverSocket was never created
	 * @return
	 */
	public ServerInfo getInfo()
	{
		// The field is never reset after the socket closes, so a stopped server still returns
		// info.
		if (serverSocket == null) {
			return null;
		}
		return new ServerInfo(serverSocket);
	}
}
