/*
 * Handles a request to stop a file transfer. It reads the path and fromClient parameters from the
 * parsed message and hands them to the communicator's stopFileTransfer. It writes no reply of its
 * own.
 */
package network.net.receiver;

import java.io.DataOutputStream;
import java.util.Map;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;

public class StopFileTransferReceiver extends AbstractReceiver
{
	private Acceptor acceptor = null;
	private Communicator communicator = null;

	public StopFileTransferReceiver(Communicator communicator,Acceptor acceptor,DataOutputStream dataOutputStream)
	{
		this.communicator = communicator;
		this.acceptor = acceptor;
	}
	
	public void receive(Map<String,DataObject> parameterMapping)
	{
		try
		{
			// A missing path or fromClient entry makes getValue throw NullPointerException. The
			// catch below only prints it, so no transfer is stopped.
			DataObject pathObject = parameterMapping.get("path");
			String path = pathObject.getValue();
			
			DataObject fromClientObject = parameterMapping.get("fromClient");
			// parseBoolean ignores case and returns false for anything but "true", so "TRUE" gives
			// true while "yes" or null gives false.
			boolean fromClient = Boolean.parseBoolean(fromClientObject.getValue());
			
			communicator.stopFileTransfer(path,fromClient);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
