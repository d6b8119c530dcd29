/*
 * Draws slot usage as a bar chart. The slot and job counts of the selected messages are summed,
 * then passed to the chart as an ordered map of label to count.
 */
package ui.gui.panels.serverstats;

import execution.message.ServerStatMessage;

import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ui.gui.charts.BarChart;
import ui.gui.dialogs.ServerStatsDialog;

/**
 * Slot usage as bars: the server's slots, running, queued and backlogged jobs, and your jobs.
 */
public class SlotBarViewPanel extends ServerStatsViewPanel {

	private static final long serialVersionUID = 1L;

	private final BarChart bars = new BarChart("Slot usage");

	public SlotBarViewPanel(ServerStatsDialog owner) {
		super(owner);
		setLayout(new BorderLayout());
		add(bars.getPanel(), BorderLayout.CENTER);
	}

	@Override
	public void updateStats(String server) {
		List<ServerStatMessage> msgs = selectedMessages(server);
		int total = 0;
		int running = 0;
		int queued = 0;
		int backlogged = 0;
		int used = 0;
		for (ServerStatMessage ssm : msgs) {
			total += ssm.getTotalSlotCount();
			running += ssm.getRunningJobCount();
			queued += ssm.getQueuedJobCount();
			backlogged += ssm.getBackloggedJobCount();
			// A negative count of the user's jobs is counted as 0, so one server reporting -1 does
			// not lower the sum.
			used += Math.max(0, ssm.getUsedByCurrentUser());
		}
		// A LinkedHashMap keeps the insertion order, which is the order the bars appear in.
		Map<String, Integer> data = new LinkedHashMap<String, Integer>();
		data.put("Slots", total);
		data.put("Running", running);
		data.put("Queued", queued);
		data.put("Backlogged", backlogged);
		data.put("Your jobs", used);
		bars.setData(data);
	}
}
