/*
 * Turns a problem reply from the peer into a ProblemReply and hands it to the acceptor under the
 * uuid of the original request.
 */
package network.net.receiver;

import java.util.Map;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.ProblemReply;

public class ProblemReplyReceiver extends AbstractReceiver {

	private Acceptor acceptor = null;
	private Communicator communicator = null;
	
	public ProblemReplyReceiver( Communicator communicator, Acceptor acceptor ) {
		
		this.communicator = communicator;
		this.acceptor = acceptor;
	}
	
	/**
	 * Receive problem reply
	 * @param parameterMapping
	 */
	@Override
	public void receive(Map<String, DataObject> parameterMapping) {
		
		try {
			
			DataObject uuidObject = parameterMapping.get( "uuid" );
			String uuid = uuidObject.getValue();
			
			DataObject problemObject = parameterMapping.get( "problem" );
			String problem = problemObject.getValue();
			
			DataObject detailObject = parameterMapping.get( "detail" );
			String detail = detailObject.getValue();
			
			// The id is this communicator's own ID, not a value taken from the message.
			ProblemReply problemReply = 
				new ProblemReply( problem, detail, this.communicator.getID() );
			
			acceptor.communicatorProblemReply( communicator, uuid, problemReply );
		}
		catch( Exception ex ) {
			
			// A missing uuid, problem or detail entry is printed here and the reply is dropped.
			ex.printStackTrace();
		}
	}
}
