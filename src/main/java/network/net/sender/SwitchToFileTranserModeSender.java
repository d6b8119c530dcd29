/*
 * Asks the peer on a file-transfer connection to switch to file-transfer mode, sending the
 * connection key in a switchToFileTransfer message. send takes both streams from the file-transfer
 * communicator and writes the XML's byte count as a four-byte int, then the bytes. It blocks until
 * the peer answers with one boolean, and only then attaches that communicator to the general
 * communicator. An I/O failure at any step skips the attach. Instead the failure becomes an
 * ioException ProblemReply, reported through the file-transfer communicator under the stored uuid.
 */
package network.net.sender;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import network.net.Communicator;
import network.net.DataObject;
import network.net.FileTransferAcceptor;
import network.net.FileTransferCommunicator;
import network.net.ProblemReply;
import network.net.XMLProtocolGenerator;

public class SwitchToFileTranserModeSender extends AbstractSender {
	
	private Communicator generalCommunicator = null;
	private FileTransferCommunicator communicator = null;
	private DataOutputStream out = null;
	private FileTransferAcceptor acceptor = null;
	private String uuid = null;
	private String connectionKey = null;
	
	public SwitchToFileTranserModeSender(Communicator generalCommunicator, FileTransferCommunicator fileTransferCommunicator, FileTransferAcceptor acceptor, String uuid, String connectionKey)
	{
		this.generalCommunicator = generalCommunicator;
		this.communicator = fileTransferCommunicator;
		this.acceptor = acceptor;
		this.uuid = uuid;
		this.connectionKey = connectionKey;
	}

    public void send() {
        String xml;
		
		// Both streams are fetched from the file-transfer communicator each time send runs.
		DataOutputStream dataOutputStream = this.communicator.getDataOutputStream();
		DataInputStream dataInputStream = this.communicator.getDataInputStream();

        try {
            xml = generateXML();
            byte xmlBytes[] = xml.getBytes();
            dataOutputStream.writeInt(xmlBytes.length);
            dataOutputStream.flush();
            dataOutputStream.write(xmlBytes);
            dataOutputStream.flush();
			
			// Wait for the peer's acknowledgement before switching
			dataInputStream.readBoolean();
			
			this.generalCommunicator.setFileCommunicator(this.communicator);
			
        } catch (IOException ex) {
			ProblemReply pr = new ProblemReply("ioException", ex.toString(), this.communicator.getID());
			this.communicator.communicatorProblemReply(this.uuid, pr);
        }
    }

    public String generateXML() throws IOException {
		List<DataObject> dataObjects = new LinkedList<DataObject>();
		dataObjects.add(new DataObject("connectionKey", this.connectionKey));		
		
        return XMLProtocolGenerator.generate("switchToFileTransfer", dataObjects);
    }
	
    public String getSenderType()
	{
		return "switchToFileTransfer";
	}	
}
