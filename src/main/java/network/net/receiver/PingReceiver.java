/*
 * Answers every ping, ignoring its parameters, by queuing a PingReplySender on the communicator
 * that writes to the stored output stream.
 */
package network.net.receiver;

import java.io.DataOutputStream;
import java.util.Map;

import network.net.Communicator;
import network.net.DataObject;
import network.net.sender.PingReplySender;

public class PingReceiver extends AbstractReceiver {

	private Communicator communicator = null;
	private DataOutputStream dataOutputStream;
	
	public PingReceiver( Communicator communicator, DataOutputStream dataOutputStream ) {
		
		this.communicator = communicator;
		this.dataOutputStream = dataOutputStream;
	}
	
	/**
	 * Receives the command
	 * @param parameterMapping
	 */
	@Override
	public void receive(Map<String, DataObject> parameterMapping ) {
		
		PingReplySender sender = new PingReplySender( this.dataOutputStream );
		
		// The reply goes through executeCommand, as the other receivers' replies do, rather than
		// being written here directly.
		this.communicator.executeCommand( sender );
	}
}
