/*
 * Handles a directory-listing message. It gathers the uuid, the source and sink path lists, the
 * directory path and the total listing size, wraps them in a DirListing and passes it to the
 * acceptor together with this communicator. Incomplete messages are dropped without any reply.
 */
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
		
		// Every key is looked up without a check. A missing one throws NullPointerException, which
		// is caught below, so the message is ignored silently.
		try {
			DataObject uuidObject = parameterMapping.get( "uuid" );
			String uuid = uuidObject.getValue();
			
			DataObject sourceObject = parameterMapping.get( "sourceList" );
			List<String> source = sourceObject.unwrapStringListDataObject();
			
			DataObject sinkObject = parameterMapping.get( "sinkList" );
			List<String> sink = sinkObject.unwrapStringListDataObject();
			
			DataObject pathObject = parameterMapping.get( "path" );
			String path = pathObject.getValue();
			
			DataObject lengthObject = parameterMapping.get( "fileLength" );
			long listingSize = Long.parseLong(lengthObject.getValue());
			
			// Entries that exist but hold null values also end the call with no reply; fileLength
			// is not part of this check.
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
