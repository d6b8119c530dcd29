/*
 * Animates the modules of one workflow with a Swing timer that fires every FRAME_DELAY
 * milliseconds on the event thread. Each tick looks at every module. It starts or advances the
 * animation of each executing module that has an iteration in state 2, stops it for the others,
 * then repaints the shown group. The stopped and paused flags make ticks do nothing without
 * stopping the timer; start and reset clear them. release detaches the workflow so that later
 * ticks stop the timer.
 */
package ui.gui.workflow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import ui.gui.module.AbstractModuleGUI;
import ui.gui.module.ModuleGUI;

/**
 * Drives the running-module animation of one workflow: while started, a timer turns the
 * progress arc of every module that has a running iteration (state 2) and repaints the canvas.
 */
public class WorkflowAnimator implements ActionListener {

	private static final int FRAME_DELAY = 100;

	private WorkflowGUI workflow;
	private final Timer timer;
	private boolean executionStopped = false;
	private boolean executionPaused = false;

	public WorkflowAnimator(WorkflowGUI workflow) {
		this.workflow = workflow;
		// With FRAME_DELAY at 100 ms the timer ticks about ten times a second.
		timer = new Timer(FRAME_DELAY, this);
	}

	public void start() {
		executionStopped = false;
		executionPaused = false;
		timer.start();
	}

	public void stop() {
		timer.stop();
		// Stopping also ends each module's own animation, so none keeps its animating flag after
		// the timer stops.
		stopModuleAnimations();
	}

	public void restart() {
		start();
	}

	/**
	 * The run is over: the timer stops and the final states stay on screen.
	 */
	public void complete() {
		stop();
	}

	public void reset() {
		timer.stop();
		executionStopped = false;
		executionPaused = false;
		stopModuleAnimations();
	}

	public void setExecutionStopped(boolean b) {
		executionStopped = b;
	}

	public void setExecutionPaused(boolean b) {
		executionPaused = b;
	}

	private void stopModuleAnimations() {
		if (workflow == null || workflow.getRootModuleGroupPainter() == null) {
			return;
		}
		for (ModuleGUI m : workflow.getAllModuleGUIsList()) {
			m.stopAnimation();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// An animator that was released, or whose workflow has no root painter, stops its own
		// timer on the next tick.
		if (workflow == null || workflow.getRootModuleGroupPainter() == null) {
			timer.stop();
			return;
		}
		// While stopped or paused the timer keeps firing, but module animations are left as they
		// are.
		if (executionStopped || executionPaused) {
			return;
		}
		for (ModuleGUI m : workflow.getAllModuleGUIsList()) {
			boolean running = false;
			// One iteration in state 2 is enough. The loop does not break early, so every
			// iteration's status is still read.
			for (String iteration : m.getIterations()) {
				if (m.getExecutionStatus(iteration).getState() == 2) {
					running = true;
				}
			}
			if (running && m.isExecuting()) {
				if (!m.isAnimating()) {
					m.startAnimation();
				}
				// Only AbstractModuleGUI instances advance their arc; other ModuleGUI types are
				// started and stopped but never stepped.
				if (m instanceof AbstractModuleGUI) {
					((AbstractModuleGUI) m).animate();
				}
			} else if (m.isAnimating()) {
				m.stopAnimation();
			}
		}
		if (workflow.getCurrentModuleGroupPainter() != null) {
			workflow.getCurrentModuleGroupPainter().repaint();
		}
	}

	public void release() {
		timer.stop();
		// With no workflow, stopModuleAnimations and actionPerformed return at once.
		workflow = null;
	}
}
