/*
 * Turns the connection this receiver serves into a file-transfer channel for another communicator.
 * It reads the connectionKey parameter, shuts this communicator down and removes its stored
 * record, and captures its socket, UUID, system version and packet size. It then looks up the
 * communicator registered under that key and attaches a new FileTransferCommunicator built on the
 * captured socket. Finally it acknowledges with a single boolean true.
 */
package network.net.receiver;

import entity.dao.CommunicatorDAO;

import java.io.DataOutputStream;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import network.net.Communicator;
import network.net.CommunicatorCollector;
import network.net.DataObject;
import network.net.FileTransferCommunicator;

public class SwitchToFileTransferModeReceiver extends AbstractReceiver
{
	private Communicator communicator = null;
	private DataOutputStream dataOutputStream = null;
	
	public SwitchToFileTransferModeReceiver(Communicator communicator,DataOutputStream dataOutputStream)
	{
		this.communicator = communicator;
		this.dataOutputStream = dataOutputStream;
	}

	@Override
	public void receive(Map<String,DataObject> parameterMapping)
	{
		try
		{
			DataObject connectionKeyObject = parameterMapping.get("connectionKey");
			String connectionKey = connectionKeyObject.getValue();
			
			// The socket and settings are read from the communicator after specialShutdown and
			// delete, so those calls must leave them readable.
			communicator.specialShutdown();
			CommunicatorDAO.delete(communicator);				
			
			String uuid = communicator.getCommunicatorUUID();
			SSLSocket socket = communicator.getSocket();
			int systemVersion = communicator.getSystemVersion();
			int packetSize = communicator.getPacketSize();
		
			Communicator comm = CommunicatorCollector.getCommunicatorCollector().getCommunicatorByConnectionKey(connectionKey);
			// If no communicator matches the key, the socket is attached nowhere, but true is
			// still written back.
			if (comm != null)
			{
				FileTransferCommunicator ftc = new FileTransferCommunicator(comm,uuid,socket,systemVersion,packetSize,comm.getFileTransfersRequest(),comm.getCertificateManager());
				comm.setFileCommunicator(ftc);
			}
			// The acknowledgement is one byte. If anything above throws, the catch only prints and
			// nothing is written.
			dataOutputStream.writeBoolean(true);
			dataOutputStream.flush();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
