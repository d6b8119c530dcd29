/*
 * Holds the execution state of one module group as a bare int, which starts at NOT_RUN (-1) and
 * goes back to it on clear. setState takes any value and does not check it against the listed
 * states.
 */
package ui.common;

import data.module.ModuleGroup;

/**
 * The execution state of one module (or one iteration of it), or of a whole workflow.
 * States: -1 not run, 0 waiting, 1 cancelled before start, 2 running or queued, 5 validating,
 * 7 paused, 8 failed, 9 stopped, 10 skipped, 13 completed, 15 completed with warnings,
 * 16 restarting.
 */
public class ModuleExecutionStatus {

	public static final int NOT_RUN = -1;

	private final ModuleGroup moduleGroup;
	private int state = NOT_RUN;

	public ModuleExecutionStatus(ModuleGroup moduleGroup) {
		this.moduleGroup = moduleGroup;
	}

	public ModuleGroup getModuleGroup() {
		return moduleGroup;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void clear() {
		state = NOT_RUN;
	}
}
