/*
 * Holds a workflow's root group and its animator. On reset it recounts every module in the
 * workflow, descending into nested groups, and unpauses the animation.
 */
package util.aggregator;

import data.module.Module;
import data.module.ModuleGroup;

import ui.gui.workflow.WorkflowAnimator;

/**
 * Sums up the execution of one workflow for its animation: how many modules the run covers.
 * {@link #reset()} starts a new count when a run starts.
 */
public class Aggregator {

	private final WorkflowAnimator animator;
	private final ModuleGroup moduleGroup;
	private int moduleCount;

	public Aggregator(WorkflowAnimator animator, ModuleGroup moduleGroup) {
		this.animator = animator;
		this.moduleGroup = moduleGroup;
	}

	/**
	 * Counts the modules of the workflow again, nested groups included.
	 */
	public void reset() {
		moduleCount = count(moduleGroup);
		animator.setExecutionPaused(false);
	}

	private static int count(ModuleGroup mg) {
		int n = 0;
		for (Module m : mg.getModules()) {
			// A nested group counts once for itself and then once for each module inside it, so a
			// group holding two plain modules adds three.
			n++;
			if (m instanceof ModuleGroup) {
				n += count((ModuleGroup) m);
			}
		}
		return n;
	}
}
