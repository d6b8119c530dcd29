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
			DataObject uuidObject = (DataObject) parameterMapping.get( "uuid" );
			String uuid = (String) uuidObject.getValue();
			
			DataObject pathObject = (DataObject) parameterMapping.get( "path" );
			String path = (String) pathObject.getValue();
			
			List<String> enabledOperations = null;
			if( parameterMapping.containsKey("enabledOptions") ) {
				
				DataObject enabledOperationsObject = (DataObject) parameterMapping.get( "enabledOptions" );
				enabledOperations = (List<String>) enabledOperationsObject.unwrapStringListDataObject();
			}
			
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
