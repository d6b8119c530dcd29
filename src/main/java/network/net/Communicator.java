/*
 * Drives one control connection between a client and the server over an SSL socket, built on the
 * inherited AbstractCommunicator. Each incoming command name becomes a Receiver in receiveCommand,
 * and each outgoing request is wrapped in a Sender and handed to executeCommand. File data travels
 * on a separate FileTransferCommunicator that shares the fileTransfersRequest queue. A client
 * builds it in preRun and rebuilds it when it reports "Not Connected", while getFileCommunicator
 * blocks on a latch until one is attached. Connection status changes register or unregister this
 * object in CommunicatorCollector and are passed on to the Acceptor.
 */
package network.net;

import execution.message.SystemInfoMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

import messaging.Message;

import network.net.receiver.ClientInfoReceiver;
import network.net.receiver.DirListReceiver;
import network.net.receiver.FileCheckReciever;
import network.net.receiver.FileCheckReplyReceiver;
import network.net.receiver.GetFileReceiver;
import network.net.receiver.MessageTransferReceiver;
import network.net.receiver.MkdirReceiver;
import network.net.receiver.PingReceiver;
import network.net.receiver.ProblemReplyReceiver;
import network.net.receiver.Receiver;
import network.net.receiver.StopFileTransferReceiver;
import network.net.receiver.SwitchToFileTransferModeReceiver;
import network.net.sender.ClientInfoSender;
import network.net.sender.FileCheckSender;
import network.net.sender.FileTransferSender;
import network.net.sender.GetFileSender;
import network.net.sender.MessageSender;
import network.net.sender.MkdirSender;
import network.net.sender.ProblemReplySender;
import network.net.sender.Sender;
import network.net.sender.StopFileTransferSender;

import pipeline.Constants;

import security.CertificateManager;
import security.EncryptedCertificate;

/**
 * This class represents a communicator. A communicator is what actually connects the client to the server.
 *
 */
public class Communicator extends AbstractCommunicator implements FileTransferAcceptor{

	/**
	 * Receives problem replies, connection status and progress from this object, and is handed to
	 * most senders and receivers.
	 */
	private final Acceptor acceptor;
	/**
	 * Null on the server until setFileCommunicator attaches one; reset to null when the file
	 * connection reports "Not Connected".
	 */
	private FileTransferCommunicator fileCommunicator = null;
	/**
	 * Counted down when a non-null file communicator is attached, and replaced by a fresh latch on
	 * detach so later getFileCommunicator callers wait again.
	 */
	private CountDownLatch fileCommunicatorAttach = new CountDownLatch(1);
	/**
	 * Set by cleanup; once it is true, a client no longer rebuilds its file communicator after
	 * that communicator disconnects.
	 */
	private boolean shutdown = false;
	/**
	 * Set by specialShutdown; it makes cleanup stop the thread pool and leave the collector
	 * instead of running the inherited cleanup.
	 */
	private boolean specialShutdown = false;
	/**
	 * Handed to each FileTransferCommunicator this object creates, so stopFileTransfer can find
	 * transfers still waiting in it.
	 */
	private LinkedBlockingQueue<Runnable> fileTransfersRequest = new LinkedBlockingQueue<Runnable>();
	/**
	 * Milliseconds since the epoch of the last received command; 0 until the first one arrives,
	 * unless setLastActivityTime stores another value.
	 */
	private long lastActivityTime = 0;
	/**
	 * The remote release fields are copied in by setRemoteSystemInfo; a major number of 0 makes
	 * getClientVersion report nothing.
	 */
	private int majorReleaseNumber;
	private int minorReleaseNumber;
	private int pointReleaseNumber;
	private int buildNumber;
	private String pipelineInterface;
	private String osName;
	private String osVersion;


	// server constructor
	protected Communicator(String uuid, SSLSocket socket, Acceptor acceptor,
			int systemVersion, int packetSize, CertificateManager certificateManager){
		super(uuid, socket, systemVersion, packetSize, certificateManager);
		this.acceptor = acceptor;

		// The role is appended straight after the ID, so an ID of abc gives the thread name
		// "Communicator - abcserver".
		setName("Communicator - "+getID()+"server");
	}

	// password limited client constructor
	protected Communicator(String uuid, String webClientID, String address, int port, Acceptor acceptor,
			String userName, String password, int systemVersion,
			int packetSize, CertificateManager certificateManager){
		super(uuid, webClientID, address, port, userName, password, systemVersion, packetSize, certificateManager);
		this.acceptor = acceptor;

		setName("Communicator - "+getID()+"client");
	}

	// certificate limited client constructor
	protected Communicator(String uuid, String webClientID, String address, int port, Acceptor acceptor,
			EncryptedCertificate encryptedCertificate, int systemVersion,
			int packetSize, CertificateManager certificateManager){
		super(uuid, webClientID, address, port, encryptedCertificate, systemVersion, packetSize, certificateManager);
		this.acceptor = acceptor;

		setName("Communicator - "+getID()+"client");
	}

	//Cert limited (no certificate) client
	protected Communicator(String uuid, String address, int port, Acceptor acceptor){
		super(uuid, address, port);
		this.acceptor = acceptor;
		setName("Communicator - "+getID()+"client");
	}

	/**
	 * On a client, the file transfer communicator is built and, with the web interface, the client
	 * info is written straight to dataOutputStream, both before the inherited preRun. On the
	 * server only the inherited preRun runs.
	 */
	@Override
	protected void preRun(){
		if(isClient()){
			createFileTransferCommunicator();
			// add check for web interface so other clients don't get info
			if (Constants.isWebInterface()){
				ClientInfoSender sender = new ClientInfoSender(this, acceptor, dataOutputStream, webClientID);
				sender.send();
			}
		}

		super.preRun();
	}

	/**
	 * Uses this connection's address and port with either the password or the encrypted
	 * certificate, depending on the inherited passwordAuthenticationMethod flag, and assigns the
	 * result directly rather than through setFileCommunicator.
	 */
	private void createFileTransferCommunicator(){
		if (passwordAuthenticationMethod){
			fileCommunicator = new FileTransferCommunicator(this, getCommunicatorUUID(), getWebClientID(), getAddress(),
					getPort(), getUserName(), getPassword(), getSystemVersion(),
					getPacketSize(), fileTransfersRequest, getCertificateManager());
		} else {
			fileCommunicator = new FileTransferCommunicator(this, getCommunicatorUUID(), getWebClientID(), getAddress(),
					getPort(), getEncryptedCertificate(), getSystemVersion(),
					getPacketSize(), fileTransfersRequest, getCertificateManager());
		}
	}

	/**
	 * Stamps lastActivityTime before dispatch, then picks a receiver by exact match on the command
	 * name. A PING_REPLY builds no receiver: it releases pingSemaphore, if one is set, and
	 * returns. An exception thrown by receive is printed and not passed on to the caller.
	 */
	@Override
	protected void receiveCommand(String command,
			Map<String, DataObject> parameterMapping) {
		lastActivityTime = System.currentTimeMillis();
		Receiver receiver = null;
		if(command.equals(Command.MESSAGE_TRANSFER)){
			receiver = new MessageTransferReceiver(this, acceptor);
		} else if(command.equals(Command.GET_FILE)){
			receiver = new GetFileReceiver(this, acceptor, getDataOutputStream(), permission);
		} else if(command.equals(Command.FILE_CHECK)){
			receiver = new FileCheckReciever(this, getDataOutputStream(), acceptor);
		} else if (command.equals(Command.CLIENT_INFO)){
			receiver = new ClientInfoReceiver(this, getDataOutputStream(), acceptor);
		} else if(command.equals(Command.FILE_CHECK_REPLY)){
			receiver = new FileCheckReplyReceiver(this, acceptor);
		} else if (command.equals(Command.PROBLEM_REPLY)) {
            receiver = new ProblemReplyReceiver(this, acceptor);
        } else if (command.equals(Command.MKDIR)) {
            receiver = new MkdirReceiver(this, acceptor);
        } else if (command.equals(Command.GET_DIR_LIST)) {
            receiver = new DirListReceiver(this, acceptor);
        } else if(command.equals(Command.STOP_FILE_TRANSFER)){
           receiver = new StopFileTransferReceiver(this, acceptor, getDataOutputStream());
        } else if(command.equals(Command.SWITCH_TO_FILE_TRANSFER)){
           receiver = new SwitchToFileTransferModeReceiver(this, getDataOutputStream());
        } else if(command.equals(Command.PING)){
       	 receiver = new PingReceiver(this, getDataOutputStream());
        } else if(command.equals(Command.PING_REPLY)){
       	 if(pingSemaphore!=null)
       		 pingSemaphore.release();
       	 return;
        }

		try{
			receiver.receive(parameterMapping);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void sendMessage(Message messageToSend) {
		Sender sender;
		// Gets both the data stream and the raw output stream, then runs through the inherited
		// executeCommand.
		sender = new MessageSender(this, acceptor, getDataOutputStream(), getRawOutputStream(), messageToSend);
		executeCommand(sender);
	}


	/**
	 * Send a file over the file transfer connection.
	 * @param uuid the uuid to associate with the transfer
	 * @param source the source path
	 * @param destLocation the destination path
	 */
	public void sendFile(String uuid, String source, String destLocation, Boolean updateFlag){
		// An unreadable source is reported to the acceptor as a ProblemReply under the transfer
		// uuid, and nothing is sent. Otherwise getFileCommunicator may block until a file
		// communicator is attached. This overload passes no file owner, and any exception,
		// including an interrupt while waiting, is printed.
		if(!FileHelper.fileCanRead(source)){
			ProblemReply problemReply = new ProblemReply("source file does not exist", source, getID());
			acceptor.communicatorProblemReply(this, uuid, problemReply);
			return;
		}
		try{
			FileTransferCommunicator ftc = getFileCommunicator();
			ftc.sendFile(uuid, source, destLocation, null, updateFlag);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Send a file over the file transfer connection.
	 * @param uuid the uuid to associate with the transfer
	 * @param source the source path
	 * @param destLocation the destination path
	 * @param fileOwner the owner of the file
	 */
	public void sendFile(String uuid, String source, String destLocation, String fileOwner, Boolean updateFlag){
		// Same checks and flow as the overload above, with fileOwner passed through to the file
		// communicator.
		if(!FileHelper.fileCanRead(source)){
			ProblemReply problemReply = new ProblemReply("source file does not exist", source, getID());
			acceptor.communicatorProblemReply(this, uuid, problemReply);
			return;
		}
		try{
			FileTransferCommunicator ftc = getFileCommunicator();
			ftc.sendFile(uuid, source, destLocation, fileOwner, updateFlag);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void sendGetFile(String uuid, String source, String sink, Boolean updateFlag) {
		// A sink that cannot be written becomes a ProblemReply under the uuid, and no request goes
		// to the peer.
		if(!FileHelper.checkWritability(sink)){
			ProblemReply problemReply = new ProblemReply("unable to write to sink", sink, getID());
			acceptor.communicatorProblemReply(this, uuid, problemReply);
			return;
		}
		Sender sender = new GetFileSender(this, acceptor, getDataOutputStream(), source, sink, uuid, updateFlag);
		executeCommand(sender);
	}

	public void sendFileCheck(String uuid, String path, List<String> enabledOperations) {
		Sender sender = new FileCheckSender(this, acceptor, getDataOutputStream(), uuid, path, enabledOperations);
		executeCommand(sender);
	}

	public void sendClientInfo(String webClientID){
		Sender sender = new ClientInfoSender(this, acceptor, getDataOutputStream(), webClientID);
		executeCommand(sender);
	}

	public void sendProblemReply(String uuid, String problemType, String detail){
		Sender sender = new ProblemReplySender(this, acceptor, getDataOutputStream(), uuid, problemType, detail);
		executeCommand(sender);
	}

   public void send_mkdir(String path) {
      // Unlike the other senders, this one gets only the output stream and the path, not this
      // object or the acceptor.
      Sender sender = new MkdirSender(getDataOutputStream(), path);
      executeCommand(sender);
   }

	/**
	 * Stops at most one transfer whose destination or source equals fileName, trying the running
	 * one first and then the first match among the queued entries. The request goes to the peer
	 * only when nothing matches locally, and then only if fromClient equals isClient(); for
	 * example, a client called with fromClient false sends nothing.
	 */
	public void stopFileTransfer(String fileName, boolean fromClient) {
		// The copy gives the loop below a fixed set of queued entries while the file communicator
		// may be taking from the queue.
		Runnable[] queuedRunnables = fileTransfersRequest.toArray(new Runnable[0]);
		FileTransferSender currentFileTransfer = fileCommunicator.getCurrentFileTransfer();
		if(currentFileTransfer!=null && !currentFileTransfer.stoped() &&
				(currentFileTransfer.getDestLocation().equals(fileName) || currentFileTransfer.getSource().equals(fileName))) {
			currentFileTransfer.stopFileTransfer();
			return;
		}
		
		for(Runnable r : queuedRunnables) {
			// Only FileTransferSender entries carry a source and a destination to compare, and
			// entries already stopped are passed over.
			if(r!=null && r instanceof FileTransferSender) {
				FileTransferSender sfr = (FileTransferSender) r;
				if(!sfr.stoped() && (sfr.getDestLocation().equals(fileName) || 
						sfr.getSource().equals(fileName))) {
					sfr.stopFileTransfer();
					return;
				}
			}
		}
		
		if(fromClient==isClient()) {
			Sender sender = new StopFileTransferSender(this, acceptor, getDataOutputStream(), fileName, isClient());
			executeCommand(sender);
		}
	}

	/**
	 * Only the exact statuses "Connected" and "Not Connected" change the collector; every status,
	 * including any other, is then forwarded to the acceptor.
	 */
	@Override
	protected void communicatorConnectionStatus(String communicatorUUID,
			ConnectionStatus cs) {
		if("Connected".equals(cs.getCurrentStatus())){
			CommunicatorCollector.getCommunicatorCollector().addGeneralCommunicator(this);
		} else if("Not Connected".equals(cs.getCurrentStatus())) {
			CommunicatorCollector.getCommunicatorCollector().removeGeneralCommunicator(getID());
		}
		acceptor.communicatorConnectionStatus(this, communicatorUUID, cs);
	}

	@Override
	public void communicatorProblemReply(String communicatorUUID,
	      ProblemReply problemReply) {
		acceptor.communicatorProblemReply(this, communicatorUUID, problemReply);

	}

	public LinkedBlockingQueue<Runnable> getFileTransfersRequest() {
		return this.fileTransfersRequest;
	}

	/**
	 * Runs the inherited lastCommand, then sets the flag that sends cleanup down its handoff path.
	 */
	public void specialShutdown() {
		this.lastCommand();
		this.specialShutdown = true;
	}

	@Override
	protected void cleanup(){
		// Set before sendBye, so a "Not Connected" report from the file communicator during
		// cleanup does not make a client rebuild it.
		shutdown = true;
		if(fileCommunicator != null){
			fileCommunicator.sendBye();
		}if(specialShutdown){
			getThreadPool().shutdownNow();
			// the socket now belongs to a file transfer communicator; this one leaves the collector
			CommunicatorCollector.getCommunicatorCollector().removeGeneralCommunicator(getID());
		} else {
			super.cleanup();
		}
	}

	/**
	 * Under the lock, attaching counts the latch down and frees every waiting getFileCommunicator,
	 * while detaching swaps in a new latch of count 1. A second attach with no detach in between
	 * leaves the count at 0.
	 */
	public void setFileCommunicator(FileTransferCommunicator fileCommunicator){
		synchronized (this){
			this.fileCommunicator = fileCommunicator;
			if(fileCommunicator == null){
				fileCommunicatorAttach = new CountDownLatch(1);
			}else {
				fileCommunicatorAttach.countDown();
			}
		}
	}

	/**
	 * Returns at once if one is attached. Otherwise it takes the current latch under the lock,
	 * waits on it, then reads the field again, which can still be null if a detach followed the
	 * release. Throws InterruptedException if the wait is interrupted.
	 */
	public FileTransferCommunicator getFileCommunicator() throws InterruptedException{
		CountDownLatch attach;
		synchronized (this){
			if(fileCommunicator != null){
				return fileCommunicator;
			}
			attach = fileCommunicatorAttach;
		}

		// wait outside the lock so setFileCommunicator can attach one
		attach.await();

		synchronized (this){
			return fileCommunicator;
		}
	}

	public void setRemoteSystemInfo(SystemInfoMessage sysInfo) {
		majorReleaseNumber = sysInfo.majorReleaseNumber;
		minorReleaseNumber = sysInfo.minorReleaseNumber;
		pointReleaseNumber = sysInfo.pointReleaseNumber;
		buildNumber = sysInfo.buildNumber;
		pipelineInterface = sysInfo.pipelineInterface;
		osName = sysInfo.osName;
		osVersion = sysInfo.osVersion;
	}

	// returns the client's major.minor.point release number and build number if the info is available
	public String getClientVersion() {
		// For 3, 1, 4 and build 120 this gives "3.1.4 build 120"; a major number of 0 or less
		// gives "".
		if (majorReleaseNumber > 0) {
			return majorReleaseNumber+"."+minorReleaseNumber+"."+pointReleaseNumber+" build "+buildNumber;
		}

		return "";
	}

	// returns a String with the OS name and version
	public String getClientOS() {
		String s="";

		if (osName!=null)
			s = osName;
		if (osVersion!=null)
			s += " " + osVersion;

		// trim covers a missing name: a null name with version 10 builds " 10" and returns "10",
		// and both null return "".
		return s.trim();
	}

	// returns the pipeline interface, or "" if it is unknown
	public String getClientInterface() {
		if (pipelineInterface==null)
			return "";
		else
			return pipelineInterface;
	}

	// return all information about this communicator
	public CommunicatorInfo getInfo() {
		// Carries the same fields as getShortInfo; the two differ only in the final flag, false
		// here and true there.
		return new CommunicatorInfo(getSocket(), getID(), getUserName(), lastActivityTime, getStartTime(),
				getClientVersion(), getClientInterface(), getClientOS(), getHashword(), false);
	}

	public CommunicatorInfo getShortInfo() {
		return new CommunicatorInfo(getSocket(), getID(), getUserName(), lastActivityTime, getStartTime(),
				getClientVersion(), getClientInterface(), getClientOS(), getHashword(), true);
	}

	@Override
	public int getLocalPort() {
		return getSocket().getLocalPort();
	}

	public long getLastActivityTime() {
		return lastActivityTime;
	}

	public void setLastActivityTime(long lastActivity) {
		this.lastActivityTime = lastActivity;
	}

	/**
	 * Callback from the file communicator in which only "Not Connected" acts. The field is cleared
	 * and the latch renewed, and a client that is not shutting down builds a replacement right
	 * away. Other statuses are ignored and not forwarded.
	 */
	@Override
	public void communicatorConnectionStatus(FileTransferCommunicator communicator,
			String requesterID, ConnectionStatus connectionStatus) {
		if(connectionStatus.getCurrentStatus().equals("Not Connected")){
			setFileCommunicator(null);
			if(isClient() && !shutdown){
				createFileTransferCommunicator();
			}
		}

	}

	@Override
	public void communicatorFileTransferProgress(String requesterID, FileTransferProgress fileTransferProgress) {
		acceptor.communicatorFileTransferProgress(requesterID, fileTransferProgress);
	}

	/**
	 * Forwards with this communicator, not the file communicator, as the source the acceptor sees.
	 */
	@Override
	public void communicatorProblemReply(FileTransferCommunicator communicator,
			String requesterID, ProblemReply problemReply) {
		acceptor.communicatorProblemReply(this, requesterID, problemReply);
	}

}
