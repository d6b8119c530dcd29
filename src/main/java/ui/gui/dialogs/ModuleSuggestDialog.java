package ui.gui.dialogs;

import data.Filetype;
import data.module.Module;
import data.parameter.Parameter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

import data.loaders.Loader;
import data.module.ModuleGroup;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.module.ModuleGUI;
import ui.gui.panels.LibraryPanel;
import ui.gui.workflow.WorkflowGUI;

/**
 * Modules of the library that could follow (successors) or precede (predecessors) the selected
 * module: those with an input (for successors) or output (for predecessors) whose file types
 * match one of the selected module's outputs (or inputs).
 */
public class ModuleSuggestDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ModuleSuggestDialog.class.getName());

	private final DefaultListModel<String> suggestions = new DefaultListModel<String>();
	private final javax.swing.JLabel header = ComponentFactory.label("");

	public ModuleSuggestDialog(JFrame owner) {
		super(owner, "Suggested Modules");
		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(new JList<String>(suggestions)), BorderLayout.CENTER);
		setSize(new Dimension(360, 300));
		setLocationRelativeTo(owner);
	}

	/**
	 * Lists the suggestions for the module, or for the one selected module of the current
	 * workflow when module is null.
	 */
	public void showSuggestions(Module module, boolean successor) {
		if (module == null) {
			WorkflowGUI w = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
			if (w == null || w.getCurrentModuleGroupPainter().getSelectedModules().size() != 1) {
				return;
			}
			ModuleGUI m = w.getCurrentModuleGroupPainter().getSelectedModules().iterator().next();
			module = m.getModule();
		}
		suggestions.clear();
		header.setText((successor ? "Successors of " : "Predecessors of ") + module.getName());
		List<Parameter> mine = successor ? module.getOutputs() : module.getInputs();
		File[] dirs = { LibraryPanel.getLibraryDirectory() };
		for (File dir : dirs) {
			collect(dir, mine, successor);
		}
		setVisible(true);
	}

	private void collect(File dir, List<Parameter> mine, boolean successor) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				collect(f, mine, successor);
			} else if (f.getName().endsWith(".pipe")) {
				try {
					ModuleGroup mg = Loader.loadWorkflow(f);
					if (mg != null) {
						for (Module candidate : mg.getModules()) {
							if (matches(mine, successor ? candidate.getInputs() : candidate.getOutputs())) {
								suggestions.addElement(candidate.getName() + " (" + f.getName() + ")");
							}
						}
					}
				} catch (RuntimeException e) {
					logger.log(Level.FINE, "Skipping library file " + f, e);
				}
			}
		}
	}

	private static boolean matches(List<Parameter> a, List<Parameter> b) {
		for (Parameter p : a) {
			for (Parameter q : b) {
				if (p.getParameterType() != null && p.getParameterType().equals(q.getParameterType())) {
					if (!Parameter.TYPE_FILE.equals(p.getParameterType())) {
						return true;
					}
					for (Filetype x : p.getFileTypes()) {
						for (Filetype y : q.getFileTypes()) {
							if (x.getExtension().equalsIgnoreCase(y.getExtension())) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
}
