/*
 * Handles the answer to a file check. It deserializes the FileCheck, marks the communicator as
 * active, and passes the result to the acceptor under the request's uuid.
 */
package network.net.receiver;

import java.util.Map;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.FileCheck;

public class FileCheckReplyReceiver extends AbstractReceiver {

	private Acceptor acceptor = null;
	private Communicator communicator = null;
	
	public FileCheckReplyReceiver( Communicator communicator, Acceptor acceptor ) {
		
		this.communicator = communicator;
		this.acceptor = acceptor;
	}
	
	/**
	 * Receive file check reply
	 */
	@Override
	public void receive( Map<String, DataObject> parameterMapping ) {
		
		try {
			
			DataObject uuidObject = parameterMapping.get( "uuid" );
			String uuid = uuidObject.getValue();
			
			DataObject pathObject = parameterMapping.get( "path" );
			String path = pathObject.getValue();
			
			DataObject fileCheckObject = parameterMapping.get( "fileCheck" );
			FileCheck fc = (FileCheck) fileCheckObject.deserialize();
			
			// Stamped before the null check, so a reply holding null values still counts as
			// activity even though it is not forwarded.
			this.communicator.setLastActivityTime( System.currentTimeMillis() );
			if( uuid == null || path == null || fc == null )
				return;
			
			acceptor.communicatorFileCheck( communicator, uuid, fc );
		}
		catch( Exception ex ) {
			
			// Also reached on a missing key or on a payload that is not a FileCheck; the trace is
			// printed and the reply dropped.
			ex.printStackTrace();
		}
	}
}
