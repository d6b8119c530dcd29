/*
 * Runs a dedicated connection for file transfers alongside a general Communicator, which also
 * serves as the acceptor for all events. Each constructor starts the communicator's thread and
 * blocks until preRun has run or a connection status has been reported. On the client side, preRun
 * first sends the switch-to-file-transfer request using the general communicator's connection key.
 * Incoming fileTransfer commands go to a FileTransferReceiver, and outgoing files become
 * FileTransferSender tasks on the thread pool set up with the given transferQueue.
 */
package network.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

import network.net.receiver.FileTransferReceiver;
import network.net.receiver.Receiver;
import network.net.sender.FileTransferSender;
import network.net.sender.SwitchToFileTranserModeSender;

import security.CertificateManager;
import security.EncryptedCertificate;

public class FileTransferCommunicator extends AbstractCommunicator {

    /**
     * Supplies the connection key, the ID given to senders and receivers, and the event callbacks;
     * the same object is stored in acceptor.
     */
    private final Communicator generalCommunicator;
    private final FileTransferAcceptor acceptor;
    /**
     * Queue handed to setThreadPoolQueue; it is passed in by the caller, who can therefore share
     * it.
     */
    private final LinkedBlockingQueue<Runnable> transferQueue;
    /**
     * Released once, in preRun or in communicatorConnectionStatus, whichever comes first; later
     * countDown calls have no effect because the count is already zero.
     */
    private CountDownLatch selfStartLock = new CountDownLatch(1);

    /**
     * To be used by the server if it accepts a switch to a file transfer communication mode.
     * This starts the FileTransferCommunicator
     * @param generalCommunicator
     * @param uuid
     * @param socket
     * @param systemVersion
     * @param packetSize
     * @param transferQueue 
     * @param certificateManager 
     */    
    public FileTransferCommunicator(Communicator generalCommunicator, String uuid, SSLSocket socket, int systemVersion, int packetSize, LinkedBlockingQueue<Runnable> transferQueue, CertificateManager certificateManager) {
        super(uuid, socket, systemVersion, packetSize, certificateManager);
        this.acceptor = generalCommunicator;
        this.generalCommunicator = generalCommunicator;
        this.transferQueue = transferQueue;
        setThreadPoolQueue(transferQueue);
        start();
        // An interrupt while waiting is only printed, so the constructor can return before the
        // thread has reached preRun.
        try {
            selfStartLock.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // The thread is renamed only after the wait, marking this instance as the server end.
        setName("FileTransferCommunicator - " + getID() + " [server]");
    }

    /**
     * Used by the client if it asks for a switch into a file transfer communication mode. Uses a
     * username and password based authentication to send the file transfer request key
     * @param generalCommunicator
     * @param uuid
     * @param webClientID
     * @param address
     * @param port
     * @param userName
     * @param password
     * @param systemVersion
     * @param packetSize
     * @param transferQueue 
     * @param certificateManager 
     */
    protected FileTransferCommunicator(Communicator generalCommunicator, String uuid, String webClientID, String address, int port, String userName, String password, int systemVersion, int packetSize, LinkedBlockingQueue<Runnable> transferQueue, CertificateManager certificateManager) {
        super(uuid, webClientID, address, port, userName, password, systemVersion, packetSize, certificateManager);
        this.acceptor = generalCommunicator;
        this.generalCommunicator = generalCommunicator;
        this.transferQueue = transferQueue;
        setThreadPoolQueue(transferQueue);
        // Same start-and-wait sequence as the server constructor, but the thread keeps its name.
        start();
        try {
            selfStartLock.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the encrypted certificate and does not rely on the username password based authentication to establish the file transfer communication.
     * @param generalCommunicator
     * @param uuid
     * @param webClientID
     * @param address
     * @param port
     * @param encryptedCertificate
     * @param systemVersion
     * @param packetSize
     * @param transferQueue 
     * @param certificateManager
     */
    protected FileTransferCommunicator(Communicator generalCommunicator, String uuid, String webClientID, String address, int port, EncryptedCertificate encryptedCertificate, int systemVersion, int packetSize, LinkedBlockingQueue<Runnable> transferQueue, CertificateManager certificateManager) {
        super(uuid, webClientID, address, port, encryptedCertificate, systemVersion, packetSize, certificateManager);
        this.acceptor = generalCommunicator;
        this.generalCommunicator = generalCommunicator;
        this.transferQueue = transferQueue;
        setThreadPoolQueue(transferQueue);
        // Same start-and-wait sequence as the other constructors; only the authentication passed
        // to the parent differs.
        start();
        try {
            selfStartLock.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If this Is client and so initiating a file transfer communication request, 
     * send the Switch to file transfer communication mode 
     */
    @Override
    protected void preRun() {
        // This runs on the communicator's own thread; because the switch request is sent before
        // the latch opens, a client constructor returns only after send has returned.
        if (isClient()) {
            SwitchToFileTranserModeSender sender = new SwitchToFileTranserModeSender(generalCommunicator, this, acceptor, getCommunicatorUUID(), generalCommunicator.getConnectionKey());
            sender.send();
        }
        selfStartLock.countDown();
        super.preRun();
    }

    /**
     * The only command this Communicator should accept is file transfer.
     * @param command
     * @param parameterMapping
     */
    @Override
    protected void receiveCommand(String command, Map<String, DataObject> parameterMapping) {
        // Any other command is ignored without a reply. The receiver reads from this connection's
        // input stream and is given the general communicator together with this connection's ID
        // and packet size.
        if (command.equals("fileTransfer")) {
            Receiver receiver = new FileTransferReceiver(getDataInputStream(), generalCommunicator, getID(), getPacketSize());
            receiver.receive(parameterMapping);
        }
    }

    @Override
    protected void communicatorConnectionStatus(String communicatorUUID, ConnectionStatus cs) {
        // a failed login also ends the wait in the constructor
        selfStartLock.countDown();
        // Forwards the event with this communicator attached, so the acceptor can tell which
        // transfer connection changed.
        acceptor.communicatorConnectionStatus(this, communicatorUUID, cs);
    }

    @Override
    public void communicatorProblemReply(String communicatorUUID, ProblemReply problemReply) {
        acceptor.communicatorProblemReply(this, communicatorUUID, problemReply);
    }

    @Override
    public DataOutputStream getDataOutputStream() {
        return super.getDataOutputStream();
    }

    @Override
    public DataInputStream getDataInputStream() {
        return super.getDataInputStream();
    }

    /**
     * Only the client side runs the regular initialisation; the server side always succeeds.
     * @return
     */
    @Override
    protected boolean init() {
        if (isClient()) {
            return super.init();
        } else {
            return true;
        }
    }

    /**
     * Call this to start a fileTransfer
     * @param uuid
     * @param source
     * @param destLocation
     * @param fileOwner
     * @param updateFlag
     */
    public void sendFile(String uuid, String source, String destLocation, String fileOwner, boolean updateFlag) {
        // The sender is built with the general communicator's ID rather than this one's, and is
        // then handed to executeCommand.
        FileTransferSender sender = new FileTransferSender(generalCommunicator, generalCommunicator.getID(), getPacketSize(), source, destLocation, fileOwner, uuid, updateFlag);
        executeCommand(sender);
    }

    public FileTransferSender getCurrentFileTransfer() {
        // Returns the task the pool is running right now, or null when the pool is idle or there
        // is no pool; the cast assumes every task on this pool is a FileTransferSender.
        NetworkThreadPool ntp = getThreadPool();
        if (ntp != null) {
            return (FileTransferSender) ntp.getCurrentRunnable();
        } else {
            return null;
        }
    }
    
    @Override
    public NetworkThreadPool getThreadPool() 
    {
    	return super.getThreadPool();
    }

}
