/*
 * A modal form over a DiffWorkflowsDialog, filled from its DiffWorkflows settings and its colours.
 * Each number is a spinner with fixed bounds and each property is a check box. Each outcome colour
 * is held as the foreground of its button. OK copies all of them back to the comparison dialog
 * through apply() and closes; Cancel closes without copying. The dialog is modal and made visible
 * at the end of the constructor, so the constructor returns only after it closes.
 */
package ui.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import ui.gui.ComponentFactory;
import util.DiffWorkflows;

/**
 * The settings of a workflow comparison: the matching coefficients and weights, which module
 * properties take part, and the colours of the four outcomes. OK hands them to the comparison
 * dialog, which recomputes when something changed.
 */
public class ConfigureDiffDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * The comparison dialog that the constructor reads and apply() writes.
	 */
	private final DiffWorkflowsDialog dwd;
	private final JSpinner parentPropagation;
	private final JSpinner childPropagation;
	private final JSpinner nameWeight;
	private final JSpinner authorNamesWeight;
	private final JSpinner tagsWeight;
	private final JSpinner packageNameWeight;
	private final JSpinner minChanges;
	private final JSpinner minImprovement;
	private final JSpinner moduleThreshold;
	private final JSpinner parameterThreshold;
	private final JCheckBox nameSelected;
	private final JCheckBox authorNamesSelected;
	private final JCheckBox tagsSelected;
	private final JCheckBox packageNameSelected;
	private final JButton unchangedButton;
	private final JButton modifiedButton;
	private final JButton addedButton;
	private final JButton removedButton;

	public ConfigureDiffDialog(DiffWorkflowsDialog dwd) {
		super(dwd, "Configure Comparison", true);
		this.dwd = dwd;
		DiffWorkflows dw = dwd.getDiffWorkflows();
		// Double arguments make a model whose values are Double, which apply() casts back. The
		// constants range from 0.0 to 1.0 in steps of 0.05, and a starting value outside the
		// bounds makes SpinnerNumberModel throw IllegalArgumentException.
		parentPropagation = ComponentFactory.spinner(new SpinnerNumberModel(dw.getParentPropagationConstant().doubleValue(), 0.0, 1.0, 0.05));
		childPropagation = ComponentFactory.spinner(new SpinnerNumberModel(dw.getChildPropagationConstant().doubleValue(), 0.0, 1.0, 0.05));
		// Integer arguments give Integer values; each weight runs from 0 to 100.
		nameWeight = ComponentFactory.spinner(new SpinnerNumberModel(dw.getNameWeight(), 0, 100, 1));
		authorNamesWeight = ComponentFactory.spinner(new SpinnerNumberModel(dw.getAuthorNamesWeight(), 0, 100, 1));
		tagsWeight = ComponentFactory.spinner(new SpinnerNumberModel(dw.getTagsWeight(), 0, 100, 1));
		packageNameWeight = ComponentFactory.spinner(new SpinnerNumberModel(dw.getPackageNameWeight(), 0, 100, 1));
		// Minimum changes allows 0 to 10000; minimum improvement, on the next line, allows 0.0 to
		// 1.0 in steps of 0.01.
		minChanges = ComponentFactory.spinner(new SpinnerNumberModel(dw.getMinChanges(), 0, 10000, 1));
		minImprovement = ComponentFactory.spinner(new SpinnerNumberModel(dw.getMinImprovement().doubleValue(), 0.0, 1.0, 0.01));
		// Both edit distance thresholds are whole numbers from 0 to 1000.
		moduleThreshold = ComponentFactory.spinner(new SpinnerNumberModel(dw.getModuleEditDistanceThreshold(), 0, 1000, 1));
		parameterThreshold = ComponentFactory.spinner(new SpinnerNumberModel(dw.getParameterEditDistanceThreshold(), 0, 1000, 1));
		nameSelected = ComponentFactory.checkbox("Name");
		nameSelected.setSelected(dw.isNameSelected());
		authorNamesSelected = ComponentFactory.checkbox("Author names");
		authorNamesSelected.setSelected(dw.isAuthorNamesSelected());
		tagsSelected = ComponentFactory.checkbox("Tags");
		tagsSelected.setSelected(dw.isTagsSelected());
		packageNameSelected = ComponentFactory.checkbox("Package name");
		packageNameSelected.setSelected(dw.isPackageNameSelected());
		// The button's foreground colour is the stored value, so no separate Color field is kept.
		unchangedButton = colourButton("Unchanged", dwd.getUnchangedColor());
		modifiedButton = colourButton("Modified", dwd.getModifiedColor());
		addedButton = colourButton("Added", dwd.getAddedColor());
		removedButton = colourButton("Removed", dwd.getRemovedColor());

		// Zero rows means rows are added as needed, two cells each: the label and spinner pairs
		// first, then the check boxes and colour buttons two to a row.
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
		row(fields, "Parent propagation constant:", parentPropagation);
		row(fields, "Child propagation constant:", childPropagation);
		row(fields, "Name weight:", nameWeight);
		row(fields, "Author names weight:", authorNamesWeight);
		row(fields, "Tags weight:", tagsWeight);
		row(fields, "Package name weight:", packageNameWeight);
		row(fields, "Minimum changes:", minChanges);
		row(fields, "Minimum improvement:", minImprovement);
		row(fields, "Module edit distance threshold:", moduleThreshold);
		row(fields, "Parameter edit distance threshold:", parameterThreshold);
		fields.add(nameSelected);
		fields.add(authorNamesSelected);
		fields.add(tagsSelected);
		fields.add(packageNameSelected);
		fields.add(unchangedButton);
		fields.add(modifiedButton);
		fields.add(addedButton);
		fields.add(removedButton);

		JButton ok = ComponentFactory.button("OK");
		JButton cancel = ComponentFactory.button("Cancel");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				apply();
				dispose();
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(dwd);
		// Because the dialog is modal, this call blocks until OK or Cancel disposes it.
		setVisible(true);
	}

	/**
	 * Puts a label and its spinner into the next two grid cells.
	 */
	private static void row(JPanel p, String label, JSpinner s) {
		p.add(ComponentFactory.label(label));
		p.add(s);
	}

	private JButton colourButton(String label, Color colour) {
		final JButton b = ComponentFactory.button(label);
		b.setForeground(colour);
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The chooser opens on the current foreground; closing it without choosing returns
				// null, which keeps the old colour.
				Color c = JColorChooser.showDialog(ConfigureDiffDialog.this, b.getText(), b.getForeground());
				if (c != null) {
					b.setForeground(c);
				}
			}
		});
		return b;
	}

	/**
	 * The casts rely on the spinner model types set in the constructor: Double for the propagation
	 * constants and minimum improvement, Integer for the rest.
	 */
	private void apply() {
		dwd.setParentPropagationConstant((Double) parentPropagation.getValue());
		dwd.setChildPropagationConstant((Double) childPropagation.getValue());
		dwd.setNameWeight((Integer) nameWeight.getValue());
		dwd.setAuthorNamesWeight((Integer) authorNamesWeight.getValue());
		dwd.setTagsWeight((Integer) tagsWeight.getValue());
		dwd.setPackageNameWeight((Integer) packageNameWeight.getValue());
		dwd.setMinChanges((Integer) minChanges.getValue());
		dwd.setMinImprovement((Double) minImprovement.getValue());
		dwd.setModuleEditDistanceThreshold((Integer) moduleThreshold.getValue());
		dwd.setParameterEditDistanceThreshold((Integer) parameterThreshold.getValue());
		dwd.setNameSelected(nameSelected.isSelected());
		dwd.setAuthorNamesSelected(authorNamesSelected.isSelected());
		dwd.setTagsSelected(tagsSelected.isSelected());
		dwd.setPackageNameSelected(packageNameSelected.isSelected());
		// Each colour goes to the dialog twice: through its own setter, and below as the colour of
		// the matching DiffWorkflows.Operation.
		dwd.setunchangedColor(unchangedButton.getForeground());
		dwd.setModifiedColor(modifiedButton.getForeground());
		dwd.setAddedColor(addedButton.getForeground());
		dwd.setRemovedColor(removedButton.getForeground());
		dwd.setOperationColor(DiffWorkflows.Operation.UNCHANGED, unchangedButton.getForeground());
		dwd.setOperationColor(DiffWorkflows.Operation.MODIFIED, modifiedButton.getForeground());
		dwd.setOperationColor(DiffWorkflows.Operation.ADDED, addedButton.getForeground());
		dwd.setOperationColor(DiffWorkflows.Operation.REMOVED, removedButton.getForeground());
	}
}
