/*
 * Shows memory use on two dials: physical and virtual. Totals and free amounts are summed over the
 * messages of the selected server entry, then scaled down by MB.
 */
package ui.gui.panels.serverstats;

import execution.message.ServerStatMessage;

import java.awt.GridLayout;
import java.util.List;

import ui.gui.charts.DialChart;
import ui.gui.dialogs.ServerStatsDialog;

/**
 * Memory usage as two dials, in MB: used physical memory against the total, and used virtual
 * memory against the total. Several servers are added up.
 */
public class MemoryGaugeViewPanel extends ServerStatsViewPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * 1024 × 1024 = 1048576, so a value of 8589934592 becomes 8192.
	 */
	private static final double MB = 1024.0 * 1024.0;

	private final DialChart memoryDial = new DialChart("Memory (MB)");
	private final DialChart virtualDial = new DialChart("Virtual memory (MB)");

	public MemoryGaugeViewPanel(ServerStatsDialog owner) {
		super(owner);
		setLayout(new GridLayout(1, 2));
		add(memoryDial.getPanel());
		add(virtualDial.getPanel());
	}

	@Override
	public void updateStats(String server) {
		// With no messages, every sum stays 0 and both dials show 0 of 0.
		List<ServerStatMessage> msgs = selectedMessages(server);
		double total = 0;
		double free = 0;
		double vTotal = 0;
		double vFree = 0;
		for (ServerStatMessage ssm : msgs) {
			total += ssm.getTotalMemory();
			free += ssm.getFreeMemory();
			vTotal += ssm.getTotalVirtualMemory();
			vFree += ssm.getFreeVirtualMemory();
		}
		// The int cast truncates, so 1.9 MB shows as 1, and used is total minus free.
		memoryDial.setLimit((int) (total / MB));
		memoryDial.setData((int) ((total - free) / MB));
		virtualDial.setLimit((int) (vTotal / MB));
		virtualDial.setData((int) ((vTotal - vFree) / MB));
	}
}
