/*
 * Draws slot usage as a pie. The user's jobs, other running jobs and free slots are derived from
 * the summed counts of the selected messages, and the title shows the total number of slots.
 */
package ui.gui.panels.serverstats;

import execution.message.ServerStatMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ui.gui.charts.PieChart;
import ui.gui.dialogs.ServerStatsDialog;

/**
 * Slot usage as a pie: slots running your jobs, slots running other users' jobs and free slots.
 */
public class SlotPieViewPanel extends ServerStatsViewPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The series colours are keyed by these labels, so the keys used in updateStats() must be the
	 * same constants.
	 */
	private static final String YOURS = "Your jobs";
	private static final String OTHERS = "Other jobs";
	private static final String FREE = "Free";

	private final PieChart pie = new PieChart("Slot usage");

	public SlotPieViewPanel(ServerStatsDialog owner) {
		super(owner);
		setLayout(new BorderLayout());
		pie.setSeriesColor(YOURS, new Color(70, 130, 180));
		pie.setSeriesColor(OTHERS, new Color(220, 120, 60));
		pie.setSeriesColor(FREE, new Color(150, 200, 150));
		add(pie.getPanel(), BorderLayout.CENTER);
	}

	@Override
	public void updateStats(String server) {
		List<ServerStatMessage> msgs = selectedMessages(server);
		int used = 0;
		int running = 0;
		int total = 0;
		for (ServerStatMessage ssm : msgs) {
			used += Math.max(0, ssm.getUsedByCurrentUser());
			running += ssm.getRunningJobCount();
			total += ssm.getTotalSlotCount();
		}
		Map<String, Integer> data = new LinkedHashMap<String, Integer>();
		data.put(YOURS, used);
		// Other jobs are the running jobs minus the user's, and free slots are the total minus the
		// running ones. With 10 slots, 6 running and 2 of them the user's, this gives 2, 4 and 4.
		// Both are clamped at 0, so counts that do not add up never give a negative slice.
		data.put(OTHERS, Math.max(0, running - used));
		data.put(FREE, Math.max(0, total - running));
		pie.setTitle("Slot usage (" + total + " slots)");
		pie.setData(data);
	}
}
