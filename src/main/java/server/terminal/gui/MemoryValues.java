/*
 * Holds four integer memory readings (initial, used, committed, maximum) with plain getters and
 * setters, like MemoryData but without a time label.
 */
package server.terminal.gui;

public class MemoryValues {

	/**
	 * Values are stored exactly as passed; nothing here checks their order or range.
	 */
	private int init, used, committed, max;
	
	public MemoryValues(int init, int used, int committed, int max) {
		this.init = init;
		this.used = used;
		this.committed = committed;
		this.max = max;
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
	
	
}
