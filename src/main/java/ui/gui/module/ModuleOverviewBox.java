/*
 * Builds a floating panel beside a module with one toggle row per parameter, and keeps each toggle
 * in step with the parameter's enabled and exported flags. updateParameterBox rebuilds every row
 * from the model and positions the box from the module's current bounds. Each toggle press goes
 * through toggled, which picks at most one undoable command and hands it to the workflow's command
 * manager. It then rebuilds the box so the rows show the flags as they now stand.
 */
package ui.gui.module;

import data.parameter.Parameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ui.common.Command;
import ui.gui.commands.DisableParameterCommand;
import ui.gui.commands.EnableParameterCommand;
import ui.gui.commands.ExportParameterCommand;
import ui.gui.commands.RemoveParameterExportCommand;
import ui.gui.javazui.UIButtonToggle;
import ui.gui.javazui.UIContainer;

/**
 * The box beside a selected module listing all its parameters, one {@link ModuleOverviewParameter}
 * row each. A row's toggle cycles off, enabled, exported; each press runs the matching command.
 */
public class ModuleOverviewBox extends UIContainer {

	private static final int ROW_WIDTH = 260;
	private static final int ROW_HEIGHT = 20;
	private static final Color background = new Color(250, 250, 252, 235);
	private static final Color border = new Color(160, 160, 184);

	private final ModuleGUI moduleGUI;

	public ModuleOverviewBox(ModuleGUI moduleGUI) {
		super(0, 0, ROW_WIDTH, ROW_HEIGHT);
		this.moduleGUI = moduleGUI;
	}

	public ModuleGUI getModuleGUI() {
		return moduleGUI;
	}

	/**
	 * Rebuilds the rows from the parameters' enabled and exported flags, and moves the box next
	 * to its module.
	 */
	public void updateParameterBox() {
		clearObjects();
		int row = 0;
		for (Parameter p : moduleGUI.getModule().getParameters()) {
			final ModuleOverviewParameter mop = new ModuleOverviewParameter(0, row * ROW_HEIGHT, ROW_WIDTH, ROW_HEIGHT, p);
			// Exported outranks enabled: an exported parameter starts at 2 whatever its enabled
			// flag says.
			mop.setState(p.isExported() ? 2 : (p.isEnabled() ? 1 : 0));
			mop.setParameterEnableButtonListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					toggled(mop);
				}
			});
			addObject(mop);
			row++;
		}
		// Sits 12 pixels right of the module, top-aligned; three parameters give height 60, and
		// none gives the 20-pixel minimum.
		x = moduleGUI.getX() + moduleGUI.getWidth() + 12;
		y = moduleGUI.getY();
		width = ROW_WIDTH;
		height = Math.max(ROW_HEIGHT, row * ROW_HEIGHT);
		update();
	}

	/**
	 * Runs the command for the toggle's new state (0 off, 1 enabled, 2 exported).
	 */
	private void toggled(ModuleOverviewParameter mop) {
		ModuleGroupPainter mgp = moduleGUI.getParentModuleGroupPainter();
		Parameter p = mop.getParameter();
		// A button that is not a UIButtonToggle counts as state 0.
		int state = mop.getParameterEnableButton() instanceof UIButtonToggle
				? ((UIButtonToggle) mop.getParameterEnableButton()).getToggleState() : 0;
		Command command = null;
		if (state == 1 && !p.isEnabled()) {
			command = new EnableParameterCommand(mgp, moduleGUI, p);
		} else if (state == 2 && moduleGUI.getNode(p) != null && !p.isExported()) {
			command = new ExportParameterCommand(moduleGUI.getNode(p));
		} else if (state == 0 || state == 1) {
			// DisableParameterCommand removes an export itself, so switching off is one undo step.
			if (state == 0 && !p.isRequired()) {
				command = new DisableParameterCommand(mgp, moduleGUI, p, mop);
			} else if (p.isExported() && moduleGUI.getNode(p) != null) {
				command = new RemoveParameterExportCommand(moduleGUI.getNode(p));
			}
		}
		// Without a painter or workflow the command is dropped; the rebuild below still resets the
		// rows from the parameters' flags.
		if (command != null && mgp != null && mgp.getWorkflow() != null) {
			mgp.getWorkflow().getCommandManager().addCommand(command);
		}
		updateParameterBox();
		if (mgp != null) {
			mgp.repaint();
		}
	}

	@Override
	public void drawBackground(Graphics2D g2) {
		g2.setColor(background);
		g2.fillRect(0, 0, width, height);
		g2.setColor(border);
		g2.drawRect(0, 0, width, height);
	}
}
