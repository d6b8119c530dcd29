/*
 * A breadcrumb panel for a workflow that is rebuilt from scratch every time the shown group
 * changes. updateCrumbBar walks up from the current painter through its parents and reverses that
 * into root-first order. It then adds one button per group, separated by ">" labels. Each button
 * calls back into the workflow to show its group.
 */
package ui.gui.workflow;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ui.gui.ComponentFactory;
import ui.gui.module.ModuleGroupPainter;

/**
 * The crumb bar above a workflow: one button per module group from the workflow's root down to
 * the group shown; pressing one shows that group.
 */
public class WorkflowToolbar extends JPanel {

	private static final long serialVersionUID = 1L;

	private final WorkflowGUI workflow;
	private ModuleGroupPainter currentMGP;

	public WorkflowToolbar(WorkflowGUI workflow) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		this.workflow = workflow;
	}

	public void setCurrentModuleGroupPainter(ModuleGroupPainter mgp) {
		currentMGP = mgp;
		updateCrumbBar();
	}

	public void updateCrumbBar() {
		// Removing every child first means repeated calls never pile up old crumbs.
		removeAll();
		LinkedList<ModuleGroupPainter> path = new LinkedList<ModuleGroupPainter>();
		for (ModuleGroupPainter p = currentMGP; p != null; p = p.getParentModuleGroupPainter()) {
			// Adding each painter at the front while walking upward gives root-first order, e.g.
			// current C under B under A gives A > B > C.
			path.addFirst(p);
		}
		boolean first = true;
		for (final ModuleGroupPainter p : path) {
			if (!first) {
				add(new JLabel(">"));
			}
			first = false;
			String name = p.getModuleGroup().getName();
			// A group with a null or empty name is shown as "Untitled".
			JButton crumb = ComponentFactory.button(name == null || name.isEmpty() ? "Untitled" : name);
			// The current group's crumb is outlined and disabled, since pressing it would show the
			// group that is already shown.
			crumb.setBorderPainted(p == currentMGP);
			crumb.setEnabled(p != currentMGP);
			crumb.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					workflow.setCurrentModuleGroupPainter(p);
				}
			});
			add(crumb);
		}
		// revalidate lays out the new buttons, and repaint clears what the removed ones left
		// behind.
		revalidate();
		repaint();
	}
}
