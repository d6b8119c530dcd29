/*
 * Base class of the usage views in the server statistics dialog. It keeps the owning dialog, and
 * selectedMessages() picks which of the dialog's stat messages a server entry covers. Subclasses
 * sum those messages in updateStats() and push the sums into their charts.
 */
package ui.gui.panels.serverstats;

import execution.message.ServerStatMessage;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import ui.gui.dialogs.ServerStatsDialog;

/**
 * Common part of the usage views of the server statistics dialog: the owner and the choice of
 * the messages the selected server entry stands for.
 */
abstract class ServerStatsViewPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	protected final ServerStatsDialog ownerDialog;

	ServerStatsViewPanel(ServerStatsDialog owner) {
		this.ownerDialog = owner;
	}

	/**
	 * @return the latest message of the selected server, or of every server for the
	 *         "all connected servers" entry
	 */
	protected List<ServerStatMessage> selectedMessages(String server) {
		List<ServerStatMessage> selected = new ArrayList<ServerStatMessage>();
		// The loop walks a copy, so messages the dialog adds while the loop runs do not disturb
		// it.
		for (ServerStatMessage ssm : new ArrayList<ServerStatMessage>(ownerDialog.getServerStatMsgList())) {
			// A null server is treated like the "all connected servers" entry, so every message is
			// kept. Otherwise a message is kept only when the dialog's hostname for it equals
			// server.
			if (server == null || server.equals(ServerStatsDialog.SERVER_ALL_SERVERS)
					|| server.equals(ownerDialog.getHostname(ssm))) {
				selected.add(ssm);
			}
		}
		return selected;
	}

	/**
	 * Shows the usage of the selected server entry.
	 */
	public abstract void updateStats(String server);
}
