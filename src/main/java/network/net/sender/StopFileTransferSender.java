/*
 * Sends a stopFileTransfer message naming a path and whether the stop comes from the client side.
 * generateXML packs those two values, path first, into data objects for XMLProtocolGenerator. send
 * writes the XML's byte count as a four-byte int and then the bytes, flushing after each write,
 * and only prints an I/O failure.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.XMLProtocolGenerator;

public class StopFileTransferSender extends AbstractSender {
	
	private Communicator communicator = null;
	private Acceptor acceptor = null;
	private DataOutputStream dataOutputStream = null;
	private String path = null;
	private boolean fromClient = false;
	

	public StopFileTransferSender(Communicator communicator, Acceptor acceptor, DataOutputStream dataOutputStream, String path, boolean fromClient)
	{
		this.communicator = communicator;
		this.acceptor = acceptor;
		this.dataOutputStream = dataOutputStream;
		this.path = path;
		this.fromClient = fromClient;
	}

    public void send() {
        String xml;

        try {
            xml = generateXML();
            byte xmlBytes[] = xml.getBytes();
            dataOutputStream.writeInt(xmlBytes.length);
            dataOutputStream.flush();
            dataOutputStream.write(xmlBytes);
            dataOutputStream.flush();
        } catch (IOException ioe) {
			ioe.printStackTrace();
        }
    }

    public String generateXML() throws IOException {
		List<DataObject> dataObjects = new LinkedList<DataObject>();
		dataObjects.add(new DataObject("path", this.path));
		// fromClient is passed as a boolean value, not converted to text here.
		dataObjects.add(new DataObject("fromClient", this.fromClient));
		
		
        return XMLProtocolGenerator.generate("stopFileTransfer", dataObjects);
    }
	
    public String getSenderType()
	{
		return "stopFileTransfer";
	}	
}
