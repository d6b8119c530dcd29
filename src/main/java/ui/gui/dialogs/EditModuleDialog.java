/*
 * Builds one tab per editor panel, chosen by the module's type, and keeps the panels in editors in
 * tab order, so a tab index also picks its ModuleEditor. Switching tabs calls tabActivated on the
 * newly selected editor. OK first asks every editor preOkEditAction, applies only when all agree,
 * then hides the dialog. Cancel calls cancelEditAction on all editors and hides. showDialog blocks
 * while the modal dialog is shown and reports whether OK applied.
 */
package ui.gui.dialogs;

import data.module.ConcreteModule;
import data.module.ConditionalModule;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.TransformerModule;
import data.module.WebServiceModule;
import data.parameter.Parameter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.PipelineFrame;
import ui.gui.panels.EditInfoAndProvenancePanel;
import ui.gui.panels.EditInfoModulePanel;
import ui.gui.panels.EditConditionalParametersPanel;
import ui.gui.panels.EditConditionsPanel;
import ui.gui.panels.EditDataValuesPanel;
import ui.gui.panels.EditMetadataPanel;
import ui.gui.panels.EditModuleGroupParametersPanel;
import ui.gui.panels.EditModuleParametersPanel;
import ui.gui.panels.EditTransformerParametersPanel;
import ui.gui.panels.TransformationsPanel;

/**
 * The properties of a module or workflow, one {@link ModuleEditor} per tab: for a group its
 * information and exported parameters, for an executable module its information and provenance
 * and its parameters, for a transformer its parameters (tab 1) and transformations, for a
 * conditional its parameters and condition, for a data module its values and sample metadata. OK asks every tab whether it may apply, then applies all;
 * Cancel tells every tab.
 */
public class EditModuleDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final Module module;
	private final JTabbedPane tabs = new JTabbedPane();
	private final List<ModuleEditor> editors = new ArrayList<ModuleEditor>();
	/**
	 * Set only after every okEditAction has run; showDialog reads it.
	 */
	private boolean applied = false;

	public EditModuleDialog(Module module, int initialTab) {
		this(module, initialTab, null);
	}

	/**
	 * @param selected for a group, the parameter whose exported parameter is highlighted
	 */
	public EditModuleDialog(Module module, int initialTab, Parameter selected) {
		super(PipelineFrame.getPipelineFrame(), "Properties", true);
		this.module = module;
		// One layout shared by the info panel that each branch creates.
		SpringLayout layout = new SpringLayout();
		// The first matching instanceof wins, so the order of these checks decides which panels a
		// module gets; anything unmatched gets the info tab only.
		if (module instanceof ModuleGroup) {
			addTab("Info", new EditInfoModulePanel(this, module, layout));
			addTab("Parameters", new EditModuleGroupParametersPanel((ModuleGroup) module, selected));
		} else if (module instanceof TransformerModule) {
			addTab("Info", new EditInfoModulePanel(this, module, layout));
			addTab("Parameters", new EditTransformerParametersPanel(this, (TransformerModule) module));
			addTab("Transformations", new TransformationsPanel(this, (TransformerModule) module));
		} else if (module instanceof ConditionalModule) {
			addTab("Info", new EditInfoModulePanel(this, module, layout));
			addTab("Parameters", new EditConditionalParametersPanel(this, (ConditionalModule) module));
			addTab("Condition", new EditConditionsPanel(this, (ConditionalModule) module));
		} else if (module instanceof ConcreteModule) {
			addTab("Info", new EditInfoAndProvenancePanel(this, module, layout));
			addTab("Parameters", new EditModuleParametersPanel(this, module));
		} else if (module instanceof WebServiceModule) {
			addTab("Info", new EditInfoModulePanel(this, module, layout));
			addTab("Parameters", new EditModuleParametersPanel(this, module));
		} else if (module instanceof DataModule) {
			addTab("Info", new EditInfoModulePanel(this, module, layout));
			addTab("Values", new EditDataValuesPanel(this, (DataModule) module));
			addTab("Metadata", new EditMetadataPanel(this, (DataModule) module));
		} else {
			addTab("Info", new EditInfoModulePanel(this, module, layout));
		}
		// Registered after the tabs are added, so the automatic selection of the first tab fires
		// no tabActivated. Selecting the tab already shown fires no change event either.
		tabs.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int i = tabs.getSelectedIndex();
				if (i >= 0) {
					editors.get(i).tabActivated();
				}
			}
		});
		JButton ok = ComponentFactory.button("OK");
		JButton cancel = ComponentFactory.button("Cancel");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (ModuleEditor me : editors) {
					// Any refusal returns before okEditAction runs on any tab, leaving the dialog
					// open and nothing applied.
					if (!me.preOkEditAction()) {
						return;
					}
				}
				for (ModuleEditor me : editors) {
					me.okEditAction();
				}
				applied = true;
				// Hidden rather than disposed, so the dialog keeps its state until showDialog
				// returns.
				setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (ModuleEditor me : editors) {
					me.cancelEditAction();
				}
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		getRootPane().setDefaultButton(ok);
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(new Dimension(560, 460));
		setLocationRelativeTo(getOwner());
		// An out-of-range index is ignored, leaving the first tab shown.
		setActiveTab(initialTab);
	}

	private void addTab(String title, JComponent panel) {
		tabs.addTab(title, panel);
		// Every panel added must implement ModuleEditor, or this cast throws ClassCastException.
		editors.add((ModuleEditor) panel);
	}

	public Component getPanel(int tabIndex) {
		return tabs.getComponentAt(tabIndex);
	}

	public void setActiveTab(int tabIndex) {
		if (tabIndex >= 0 && tabIndex < tabs.getTabCount()) {
			tabs.setSelectedIndex(tabIndex);
		}
	}

	/**
	 * Shows the dialog (modal).
	 *
	 * @return the module when OK applied the edits, else null
	 */
	public Object showDialog() {
		// Reset so each showing starts unapplied. Closing through the window button returns null
		// without calling cancelEditAction.
		applied = false;
		setVisible(true);
		return applied ? module : null;
	}
}
