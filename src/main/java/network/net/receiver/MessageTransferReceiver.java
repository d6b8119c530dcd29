/*
 * Delivers the messaging Message carried in the message entry to the acceptor, tagged with this
 * communicator and its user name.
 */
package network.net.receiver;

import java.util.Map;

import messaging.Message;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;

public class MessageTransferReceiver extends AbstractReceiver {

	Acceptor acceptor = null;
	Communicator communicator = null;
	
	/**
	 * Constructor 
	 */
	public MessageTransferReceiver( Communicator communicator, Acceptor acceptor ) {
		
		this.communicator = communicator;
		this.acceptor = acceptor;
	}
	
	/**
	 * Receive command
	 */
	@Override
	public void receive(Map<String, DataObject> parameterMapping ) {
		
		try {
			
			DataObject messageObject = parameterMapping.get( "message" );
			// Any failure, including a missing entry or a payload that is not a Message, is
			// printed and the message is dropped.
			Message message     = (Message)  messageObject.deserialize();
			
			acceptor.communicatorMessageTransfer( communicator, message, communicator.getUserName() );
		}
		catch( Exception ex ) {
			
			ex.printStackTrace();
		}
	}
}
