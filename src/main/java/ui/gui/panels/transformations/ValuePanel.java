/*
 * Edits one transformation argument: either a custom text or the name of one of the module's input
 * parameters, chosen with two radio buttons. The combo box is filled once, from the listener's
 * input parameters, when the panel is built. Every user edit reports through changed() to
 * transformationChanged(this), and the listener can read the result back through
 * getTransformationArgument(). populateData() loads an argument without sending reports, which
 * lets the same panel be refilled for another argument.
 */
package ui.gui.panels.transformations;

import data.parameter.ConcreteParameter;
import data.transformation.TransformationArgument;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ui.gui.ComponentFactory;
import ui.gui.listeners.TransformationChangeListener;

/**
 * Mask panel for the value a transformation uses: a custom text, or the value of one of the
 * module's input parameters. Every edit is reported to the change listener.<br>
 * This panel is reusable.
 */
public class ValuePanel extends JPanel {

	static final long serialVersionUID = 1L;

	private final TransformationChangeListener changeListener;
	private final JRadioButton customRButton;
	private final JRadioButton paramRButton;
	private final JTextField customField;
	private final JComboBox<String> paramComboBox;
	/**
	 * True only while populateData() sets the widgets. Setting them fires action and document
	 * events, and the flag keeps those from being reported as user edits.
	 */
	private boolean ignoreEvents;

	public ValuePanel(TransformationChangeListener changeListener, TransformationArgument argument) {
		this(changeListener, argument, "<b>WHAT?</b><br/>Please enter the value.");
	}

	public ValuePanel(TransformationChangeListener changeListener, TransformationArgument argument, String description) {
		super(new GridBagLayout());
		this.changeListener = changeListener;
		customRButton = ComponentFactory.radiobutton(TransformationArgument.CUSTOM_VAL);
		paramRButton = ComponentFactory.radiobutton(TransformationArgument.PARAM_VAL);
		ButtonGroup group = new ButtonGroup();
		group.add(customRButton);
		group.add(paramRButton);
		customRButton.setSelected(true);
		customField = ComponentFactory.textfield(20);
		paramComboBox = new JComboBox<String>();
		// The parameter names are read once, so parameters added to the module later do not appear
		// until a new panel is built.
		if (changeListener != null && changeListener.getModuleInputParameters() != null) {
			for (ConcreteParameter p : changeListener.getModuleInputParameters()) {
				paramComboBox.addItem(p.getName());
			}
		}
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridwidth = 2;
		// The optional description goes in the top row across both columns. A null description
		// leaves that row empty.
		if (description != null) {
			JLabel label = ComponentFactory.label("<html>" + description + "</html>");
			add(label, c);
		}
		c.gridwidth = 1;
		c.gridy = 1;
		add(customRButton, c);
		c.gridx = 1;
		// Only the column holding the field and the combo box takes extra width when the panel
		// widens.
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(customField, c);
		c.gridy = 2;
		c.gridx = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		add(paramRButton, c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(paramComboBox, c);
		ActionListener changed = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Enabling is updated before the report, so the listener sees the field and combo
				// box matching the radio choice.
				updateEnabled();
				changed();
			}
		};
		customRButton.addActionListener(changed);
		paramRButton.addActionListener(changed);
		paramComboBox.addActionListener(changed);
		// Every insert or removal in the text reports a change, so typing "abc" sends three
		// reports.
		customField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				changed();
			}
		});
		// Called after the listeners are attached, but under ignoreEvents, so building the panel
		// reports nothing.
		populateData(argument);
	}

	private void updateEnabled() {
		customField.setEnabled(customRButton.isSelected());
		paramComboBox.setEnabled(paramRButton.isSelected());
	}

	private void changed() {
		if (!ignoreEvents && changeListener != null) {
			changeListener.transformationChanged(this);
		}
	}

	/**
	 * Shows an argument; null leaves the panel empty (custom value, no text).
	 */
	public void populateData(TransformationArgument argument) {
		ignoreEvents = true;
		if (argument != null && TransformationArgument.PARAM_VAL.equals(argument.getType())) {
			paramRButton.setSelected(true);
			// The value is the parameter name chosen for this argument, and it is matched against
			// the combo box items.
			paramComboBox.setSelectedItem(argument.getValue());
			// The custom text is emptied so that a later switch to custom starts blank.
			customField.setText("");
		} else {
			customRButton.setSelected(true);
			customField.setText(argument == null || argument.getValue() == null ? "" : argument.getValue());
		}
		updateEnabled();
		ignoreEvents = false;
	}

	public TransformationArgument getTransformationArgument() {
		if (paramRButton.isSelected()) {
			Object selected = paramComboBox.getSelectedItem();
			// With no parameter selected, for example when the module has no inputs, the value is
			// the empty string and not null.
			return new TransformationArgument(TransformationArgument.PARAM_VAL, selected == null ? "" : selected.toString());
		}
		return new TransformationArgument(TransformationArgument.CUSTOM_VAL, customField.getText());
	}
}
