/*
 * Draws slot usage on two dials, summed over the selected messages. The first dial shows the
 * user's jobs against the user's limit, and the second shows all running jobs against all slots.
 */
package ui.gui.panels.serverstats;

import execution.message.ServerStatMessage;

import java.awt.GridLayout;
import java.util.List;

import ui.gui.charts.DialChart;
import ui.gui.dialogs.ServerStatsDialog;

/**
 * Slot usage as two dials: the slots running your jobs against your limit (the server's slots
 * when it sets no limit), and all running jobs against the server's slots. Several servers are
 * added up.
 */
public class SlotGaugeViewPanel extends ServerStatsViewPanel {

	private static final long serialVersionUID = 1L;

	private final DialChart userDial = new DialChart("Your jobs");
	private final DialChart serverDial = new DialChart("All jobs");

	public SlotGaugeViewPanel(ServerStatsDialog owner) {
		super(owner);
		setLayout(new GridLayout(1, 2));
		add(userDial.getPanel());
		add(serverDial.getPanel());
	}

	@Override
	public void updateStats(String server) {
		List<ServerStatMessage> msgs = selectedMessages(server);
		int used = 0;
		int limit = 0;
		int running = 0;
		int total = 0;
		for (ServerStatMessage ssm : msgs) {
			used += Math.max(0, ssm.getUsedByCurrentUser());
			// A server with no limit above 0 adds its whole slot count. For example, one server
			// with limit 4 of 16 slots plus one with limit 0 of 8 slots gives a limit of 12.
			limit += ssm.getLimitPerUser() > 0 ? ssm.getLimitPerUser() : ssm.getTotalSlotCount();
			running += ssm.getRunningJobCount();
			total += ssm.getTotalSlotCount();
		}
		userDial.setLimit(limit);
		userDial.setData(used);
		serverDial.setLimit(total);
		serverDial.setData(running);
	}
}
