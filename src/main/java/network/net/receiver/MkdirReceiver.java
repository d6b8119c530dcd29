/*
 * Passes a remote mkdir request for the path entry to the acceptor, together with the communicator
 * and its user name; no directory is created in this class.
 */
package network.net.receiver;

import java.util.Map;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;

public class MkdirReceiver extends AbstractReceiver {

	private Acceptor acceptor = null;
	private Communicator communicator = null;
	
	public MkdirReceiver( Communicator communicator, Acceptor acceptor ) {
		
		this.communicator = communicator;
		this.acceptor = acceptor;
	}
	
	/**
	 * Receive the mkdir command
	 * @param parameterMapping
	 */
	@Override
	public void receive(Map<String, DataObject> parameterMapping ) {
		
		try {
			
			DataObject pathObject = parameterMapping.get( "path" );
			String path = pathObject.getValue();
			
			// A missing path entry is caught and printed; a null value is passed through.
			acceptor.communicatorMkdir( communicator, path, communicator.getUserName() );
		}
		catch( Exception ex ) {
			
			ex.printStackTrace();
		}
	}
}
