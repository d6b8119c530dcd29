/*
 * Handles a client-info message by copying its webClientId value onto the communicator the message
 * arrived on.
 */
package network.net.receiver;

import java.io.DataOutputStream;
import java.util.Map;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;

public class ClientInfoReceiver extends AbstractReceiver {

	private DataOutputStream   dataOutputStream = null;
	private Communicator         communicator = null;
	private Acceptor                 acceptor = null;
	
	/**
	 * Constructor
	 * @param communicator
	 * @param dataOutputStream
	 * @param acceptor
	 */
	public ClientInfoReceiver( Communicator communicator, 
								DataOutputStream dataOutputStream, 
								Acceptor acceptor ) {
		
		this.dataOutputStream = dataOutputStream;
		this.communicator     = communicator;
		this.acceptor		  = acceptor;
	}
	
	/**
	 * receive the command
	 * sets the web client id on the communicator
	 * @param parameterMapping
	 */
	@Override
	public void receive(Map<String, DataObject> parameterMapping) {
		
		// A missing webClientId entry throws NullPointerException, which is caught and printed, so
		// the communicator keeps its earlier web client id.
		try {
			
			DataObject messageObject = parameterMapping.get( "webClientId" );
			String webClientID     = messageObject.getValue();
			
			// An entry that is present but holds a null value is passed on as null.
			this.communicator.setWebClientID( webClientID );
		}
		catch( Exception ex ) {
			
			ex.printStackTrace();
		}
	}
}
