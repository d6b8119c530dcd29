/*
 * Takes the place of the server usage views while no server is connected. It shows only a centred
 * notice and holds no statistics.
 */
package ui.gui.panels.serverstats;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import ui.gui.ComponentFactory;
import ui.gui.dialogs.ServerStatsDialog;

/**
 * Shown instead of the usage views while no server is connected.
 */
public class DisconnectedViewPanel extends ServerStatsViewPanel {

	private static final long serialVersionUID = 1L;

	public DisconnectedViewPanel(ServerStatsDialog owner) {
		super(owner);
		setLayout(new BorderLayout());
		JLabel label = ComponentFactory.label("Not connected to any server. Connect to a server to see its usage.");
		label.setHorizontalAlignment(SwingConstants.CENTER);
		add(label, BorderLayout.CENTER);
	}

	/**
	 * There is nothing to update, because this view shows a fixed message whatever server is
	 * selected.
	 */
	@Override
	public void updateStats(String server) {
	}
}
