package ui.gui.actions;

import data.Datastore;
import data.URL;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import network.ConnectionInfo;
import network.ConnectionManager;
import network.NetworkListener;
import network.PLConnection;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Userdata;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;

/**
 * Update the workflow library from a server
 * 
 * @see AbstractAction
 */
public class UpdateLibraryAction extends AbstractAction implements
		NetworkListener {

	static final long serialVersionUID = 1L;

	/**
	 * Constructs the action
	 */
	public UpdateLibraryAction() {
		putValue(Action.NAME, "Update Library");
	}

	/**
	 * Connects to the configured library servers, or to the currently
	 * connected servers if none are configured, to update the library.
	 * 
	 * @param e
	 *            the action event
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		List<String> libraryServers = PipelineFrame.getPipelineFrame()
				.getLibraryServer().getServers();
		// With no library servers configured, every saved connection that the control bar reports
		// as connected is used instead.
		if (libraryServers.isEmpty()) {
			List<ConnectionInfo> ciList = Userdata.getUserdata()
					.getConnections();
			for (ConnectionInfo ci : ciList) {
				if (PipelineFrame.getPipelineFrame().getControlBar()
						.connectionIsConnected(ci)) {
					// The address is "host" or "host:port", and the port defaults to 8001;
					// "lib:9000" gives port 9000. With more than one colon the default is kept. A
					// non-numeric port throws NumberFormatException.
					String[] hostnameAndPort = ci.address.split(":");
					// An address made only of colons splits into an empty array and is skipped.
					if (hostnameAndPort.length > 0) {
						String hostname = hostnameAndPort[0];
						int port = URL.DEFAULT_PORT;
						if (hostnameAndPort.length == 2)
							port = Integer.parseInt(hostnameAndPort[1]);
						// This action listens for the status, and settings are requested only once
						// it reports "Connected".
						ConnectionManager.getConnectionManager().getConnection(
								hostname, port, ci.username, ci.password, this);
					}
				}
			}
		} else {
			for (String libServer : libraryServers) {
				String[] hostnameAndPort = libServer.split(":");
				if (hostnameAndPort.length > 0) {
					// Each server gets its own one-element list, so each is connected separately.
					List<PLConnection> server = new LinkedList<PLConnection>();
					String hostname = hostnameAndPort[0];
					int port = URL.DEFAULT_PORT;
					if (hostnameAndPort.length == 2)
						port = Integer.parseInt(hostnameAndPort[1]);
					PLConnection plConnection = new PLConnection(hostname,
							port, null, null, null);
					// A local server is not connected to; the library database is updated directly
					// instead.
					if (!plConnection.isLocal()) {
						server.add(plConnection);
						ConnectionManager.getConnectionManager().getConnections(
								server, this);
					} else {
						Datastore.updateServerLibraryDB(true);
					}
				}
			}
		}
	}

	/**
	 * Requests configuration data from the server
	 * 
	 * @param commID
	 *            - the ID of the server connection from which to request data
	 */
	private void requestRequiredDataFromServer(String commID) {
		GUIManager.getGUIManager().requestCombinedSettings(commID);
	}

	/**
	 * concrete methods of NetworkListener interface that are not used
	 */
	@Override
	public void netFoundConnection(String newCommId, CommunicatorInfo commInfo) {
	}

	@Override
	public void netConnectionsList(List<CommunicatorInfo> connections) {
	}

	@Override
	public void netDirListing(DirListing dirListing) {
	}

	@Override
	public void netTransferProgress(FileTransferProgress transProg) {
	}

	@Override
	public void netFileCheckResponse(FileCheck fileCheck) {
	}

	@Override
	public void netOpFailed(ProblemReply probRep) {
	}

	/**
	 * Processes the server connection and requests data from the server if
	 * connected
	 * 
	 * @param status
	 *            - the server connection
	 */
	@Override
	public void netConnectionStatus(ConnectionStatus status) {
		// Any status other than exactly "Connected" is ignored.
		if (status.getCurrentStatus().equals("Connected"))
			requestRequiredDataFromServer(status.getCommunicatorID());
	}

}
