/*
 * Sends a problemReply message carrying a uuid, a problem name and a detail string to the stream
 * given at construction. send turns the three values into XML through generateXML, writes its byte
 * count as a four-byte int and then the bytes, and prints any I/O failure rather than rethrowing
 * it.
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

public class ProblemReplySender extends AbstractSender {
	
	private Communicator communicator = null;
	private Acceptor acceptor = null;
	private DataOutputStream dataOutputStream = null;
	private String uuid = null;
	private String problem = null;
	private String detail = null;
	
	public ProblemReplySender(Communicator communicator, Acceptor acceptor, DataOutputStream dataOutputStream, String uuid, String problem, String detail)
	{
		this.communicator = communicator;
		this.acceptor = acceptor;
		this.dataOutputStream = dataOutputStream;
		this.uuid = uuid;
		this.problem = problem;
		this.detail = detail;
	}

    public void send() {
        String xml;

        try {
            xml = generateXML();
            byte xmlBytes[] = xml.getBytes();
            // The prefix counts encoded bytes, not characters, because getBytes uses the platform
            // default charset. Non-ASCII text in detail can therefore make the count larger than
            // the string length.
            dataOutputStream.writeInt(xmlBytes.length);
            dataOutputStream.flush();
            dataOutputStream.write(xmlBytes);
            dataOutputStream.flush();
        } catch (IOException ioe) {
			ioe.printStackTrace();
        }
    }

    /**
     * The entries go in a fixed order: uuid, then problem, then detail.
     */
    public String generateXML() throws IOException {
		List<DataObject> dataObjects = new LinkedList<DataObject>();
		dataObjects.add(new DataObject("uuid", this.uuid));
		dataObjects.add(new DataObject("problem", this.problem));
		dataObjects.add(new DataObject("detail", this.detail));	
		
        return XMLProtocolGenerator.generate("problemReply", dataObjects);
    }
	
    public String getSenderType()
	{
		return "problemReply";
	}	
}
