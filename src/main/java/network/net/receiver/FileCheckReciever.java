/*
 * Answers a file-check request. It reads the uuid, the path and an optional list of enabled
 * options, then queues a FileCheckReplySender on the communicator. That sender gets the acceptor
 * and the output stream the reply is written to.
 */
package network.net.receiver;

import java.io.DataOutputStream;
import java.util.List;
import java.util.Map;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.sender.FileCheckReplySender;

public class FileCheckReciever extends AbstractReceiver {

	private DataOutputStream   dataOutputStream = null;
	private Communicator         communicator = null;
	private Acceptor                 acceptor = null;
	
	public FileCheckReciever( Communicator communicator, 
							  DataOutputStream dataOutputStream, 
							  Acceptor acceptor ) {
		
		this.dataOutputStream = dataOutputStream;
		this.communicator     = communicator;
		this.acceptor		  = acceptor;
	}
	
	/**
	 * Receive file check command
	 */
	@Override
	public void receive(Map<String, DataObject> parameterMapping){
			
		try {
			DataObject uuidObject = parameterMapping.get( "uuid" );
			String uuid = uuidObject.getValue();
			
			DataObject pathObject = parameterMapping.get( "path" );
			String path = pathObject.getValue();
			
			List<String> enabledOperations = null;
			// enabledOptions is optional: without it the sender gets a null list. uuid and path
			// are required.
			if( parameterMapping.containsKey("enabledOptions") ) {
				
				DataObject enabledOperationsObject = parameterMapping.get( "enabledOptions" );
				enabledOperations = enabledOperationsObject.unwrapStringListDataObject();
			}
			
			// Null uuid or path values drop the request with no reply; a missing key does the same
			// through the caught NullPointerException.
			if( uuid == null || path == null )
				return;
			
			FileCheckReplySender sender = 
				new FileCheckReplySender( this.communicator, this.acceptor, this.dataOutputStream, uuid, path, enabledOperations );
			
			this.communicator.executeCommand( sender );
		}
		catch ( NullPointerException ex ) {
			return;
		}
	}
}
