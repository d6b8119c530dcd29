package network.net.receiver;

import java.util.List;
import java.util.Map;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.DirListing;

public class DirListReceiver extends AbstractReceiver  {

	private Communicator        communicator = null;
	private Acceptor                acceptor = null;
	
	public DirListReceiver( Communicator communicator, 
							Acceptor acceptor ) {
		
		this.communicator = communicator;
		this.acceptor = acceptor;
	}
	
	/**
	 * Receive the command
	 */
	@Override
	public void receive( Map<String, DataObject> parameterMapping ) {
		
		try {
			DataObject uuidObject = (DataObject) parameterMapping.get( "uuid" );
			String uuid = (String) uuidObject.getValue();
			
			DataObject sourceObject = (DataObject) parameterMapping.get( "sourceList" );
			List<String> source = (List<String>) sourceObject.unwrapStringListDataObject();
			
			DataObject sinkObject = (DataObject) parameterMapping.get( "sinkList" );
			List<String> sink = (List<String>) sinkObject.unwrapStringListDataObject();
			
			DataObject pathObject = (DataObject) parameterMapping.get( "path" );
			String path = (String) pathObject.getValue();
			
			DataObject lengthObject = (DataObject) parameterMapping.get( "fileLength" );
			long listingSize = Long.parseLong(lengthObject.getValue());
			
			if( uuid == null || source == null || sink == null || path == null ) {
				
				return;
			}
			
			DirListing dl = new DirListing( path, source, sink, listingSize );
			
			this.acceptor.communicatorDirListing( this.communicator, uuid, dl );
		}
		catch ( NullPointerException ex ) {
			return;
		}
	}
}
