package server.terminal.gui;

/**
 * Class to hold/pass around memory readings
 *
 */
public class MemoryData {
	
	/**
	 * Values are plotted as MB on the memory chart.
	 */
	private int init, used, committed, max;
	/**
	 * Used as the chart's column key, so equal times share one column.
	 */
	private String time;
	
	/**
	 * Create memory data object with values
	 * @param init
	 * @param used
	 * @param committed
	 * @param max
	 * @param time
	 */
	public MemoryData(int init, int used, int committed, int max, String time) {
		this.init = init;
		this.used = used;
		this.committed = committed;
		this.max = max;
		this.time = time;
	}
	
	// Getters and setters
	public int getInit() {
		return init;
	}

	public void setInit(int val) {
		this.init = val;
	}

	public int getUsed() {
		return used;
	}

	public void setUsed(int val) {
		this.used = val;
	}

	public int getCommitted() {
		return committed;
	}

	public void setCommitted(int val) {
		this.committed = val;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int val) {
		this.max = val;
	}
	
	public String getTime() {
		return time;
	}

	public void setTime(String t) {
		this.time = t;
	}
	
	
	
}
