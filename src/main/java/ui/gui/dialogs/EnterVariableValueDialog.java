/*
 * Edits the value of one Variable in a modal dialog opened from a variables table, and on OK
 * writes the new value both into the Variable and into column 1 of the given table row. The
 * constructor checks its arguments, then builds the widgets, lays them out, attaches listeners and
 * fills the fields with the variable's raw value, placing itself over the frame's variables
 * dialog. A plain field and a password field share one position and only one is visible; the
 * checkbox swaps them and copies the text across. showDialog blocks until OK or Cancel disposes
 * the dialog and reports whether OK was pressed.
 */
package ui.gui.dialogs;

import data.Variable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.table.VariablesTableModel;

/**
 * Dialog to edit the value of variable
 */
public class EnterVariableValueDialog extends JDialog {
	/**
	 * row is the variable's row in tableModel; it is used without checks when OK writes column 1.
	 */
	public EnterVariableValueDialog(Variable var, VariablesTableModel tableModel, int row) {
		super(PipelineFrame.getPipelineFrame(), true);
		// Both object arguments must be non-null; row is not validated.
		if (var == null || tableModel == null) {
			throw new NullPointerException("Null parameter passed to EnterVariableValueDialog constructor");
		}
		this.variable = var;
		this.tableModel = tableModel;
		this.row = row;
		modified = false;
		initComponents();
		// initLayout must come before initListeners, since Escape listeners are added only to
		// components already in the panel.
		initLayout();
		initListeners();
		populateData();
		// Positioned relative to the frame's variables dialog rather than to the frame itself.
		setLocationRelativeTo(PipelineFrame.getPipelineFrame().getVariablesDialog());
	}
	
	/**
	 * Call this method to show dialog
	 * @return true if value of parameter is changed, otherwise false.
	 */
	public boolean showDialog() {
		// Blocks because the dialog is modal, and returns once okButtonAction or
		// cancelButtonAction disposes it.
		setVisible(true);
		return modified;
	}
	
	private void initComponents() {
		/* Instantiate swing components. */
		this.panel = new JPanel();
		
		this.setTitle("Enter Value");
		
		this.paramNameLabel = ComponentFactory.label("Edit variable value.");
		Font font = this.paramNameLabel.getFont();
		font = new Font(font.getName(), Font.BOLD, font.getSize());
		this.paramNameLabel.setFont(font);
		
		this.paramDescTextArea = ComponentFactory.textarea("Please specify the value of variable. Mouse over to see description of the variable (if any).");
		this.paramDescTextArea.setEditable(false);
		this.paramDescTextArea.setLineWrap(true);
		this.paramDescTextArea.setWrapStyleWord(true);
		// Giving the read-only text area the panel background makes it read like a label.
		this.paramDescTextArea.setBackground(this.panel.getBackground());
		
		this.valueField = ComponentFactory.textfield(6);
		this.valueField.setMaximumSize(new Dimension(Short.MAX_VALUE, this.valueField.getPreferredSize().height));
		
		// isSecret decides which of the two overlapping fields starts visible.
		if (this.variable.isSecret()) {
			this.valueField.setVisible(false);
		} else {
			this.valueField.setVisible(true);
		}
		
		this.valuePassField = ComponentFactory.passwordfield(6);
		this.valuePassField.setMaximumSize(new Dimension(Short.MAX_VALUE, this.valuePassField.getPreferredSize().height));
		
		if (this.variable.isSecret()) {
			this.valuePassField.setVisible(true);
		} else {
			this.valuePassField.setVisible(false);
		}
		
		this.valueLabel = ComponentFactory.label(this.variable.getName() + ":  ");
		
		String desc = this.variable.getDescription();
		// The tooltip is set only for a description with non-whitespace text, on the label and
		// both fields.
		if (desc.trim().length() > 0) {
			this.valueField.setToolTipText(desc);
			this.valuePassField.setToolTipText(desc);
			this.valueLabel.setToolTipText(desc);
		}
		
		this.okButton       = ComponentFactory.button("OK");
		this.cancelButton   = ComponentFactory.button("Cancel");
		
		this.topSeparator    = new JSeparator();
		this.topSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));
		this.topSeparator.setMinimumSize(new Dimension(240, 10));
		
		this.bottomSeparator = new JSeparator();
		this.bottomSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));
		this.bottomSeparator.setMinimumSize(new Dimension(240, 10));
		
		this.showpassCheckBox = ComponentFactory.checkbox("Show password");
		
		this.panelScrollPane = new JScrollPane(this.panel);
		this.panelScrollPane.createVerticalScrollBar();
	}
	
	private void initLayout() {
		this.displayWidgets();
	}
	
	private void displayWidgets() {
		this.layout = new SpringLayout();
		getContentPane().add(this.panelScrollPane);
		
		this.panel.setLayout(layout);

		this.panel.removeAll();

		this.panel.add(this.paramNameLabel);
		this.layout.putConstraint(this.north, this.paramNameLabel, this.panelMargin, this.north, this.panel);
		this.layout.putConstraint(this.west, this.paramNameLabel, this.panelMargin, this.west, this.panel);

		this.panel.add(this.paramDescTextArea);
		this.layout.putConstraint(this.north, this.paramDescTextArea, this.vDist, this.south, this.paramNameLabel);
		this.layout.getConstraints(this.paramDescTextArea).setConstraint(this.east, this.layout.getConstraint(this.east, this.topSeparator));
		this.layout.putConstraint(this.west, this.paramDescTextArea, 0, this.west, this.topSeparator);
		
		this.panel.add(this.topSeparator);
		this.layout.putConstraint(this.north, this.topSeparator, this.dist, this.south, this.paramDescTextArea);
		this.layout.putConstraint(this.west, this.topSeparator, this.panelMargin, this.west, this.panel);
		
		// Width is the bold heading width plus 20, at least 240; a 150-pixel heading gives 170,
		// which is raised to 240. This width fixes the right edge for the text area, the fields
		// and the buttons.
		int minWidth = this.paramNameLabel.getPreferredSize().width + 20;
		if (minWidth<240) {
			minWidth=240;
		}
		this.topSeparator.setPreferredSize(new Dimension(minWidth, 10));
		this.bottomSeparator.setPreferredSize(new Dimension(minWidth, 10));
		
		// The single label is pinned at the panel margin, 2 pixels lower than the fields beside
		// it.
		this.panel.add(this.valueLabel);
		this.layout.putConstraint(this.north, this.valueLabel, this.vDist+2, this.south, this.topSeparator);
		this.layout.putConstraint(this.west, this.valueLabel, this.panelMargin, this.west, this.panel);
		
		// Both fields occupy the same bounds, from dist right of the label to the separator's east
		// edge.
		this.panel.add(this.valueField);
		this.layout.putConstraint(this.north, this.valueField, this.vDist, this.south, this.topSeparator);
		this.layout.getConstraints(this.valueField).setConstraint(this.east, this.layout.getConstraint(this.east, this.topSeparator));
		this.layout.putConstraint(this.west, this.valueField, this.dist, this.east, this.valueLabel);
		
		this.panel.add(this.valuePassField);
		this.layout.putConstraint(this.north, this.valuePassField, this.vDist, this.south, this.topSeparator);
		this.layout.getConstraints(this.valuePassField).setConstraint(this.east, this.layout.getConstraint(this.east, this.topSeparator));
		this.layout.putConstraint(this.west, this.valuePassField, this.dist, this.east, this.valueLabel);
		
		this.panel.add(this.showpassCheckBox);
		// The checkbox is placed under the plain field, whose top matches the password field's
		// top.
		this.layout.putConstraint(this.north, this.showpassCheckBox, this.vDist, this.south, this.valueField);
		this.layout.putConstraint(this.west, this.showpassCheckBox, 0, this.west, this.valueLabel);
		
		this.panel.add(this.bottomSeparator);
		this.layout.putConstraint(this.north, this.bottomSeparator, this.vDist, this.south, this.showpassCheckBox);
		this.layout.getConstraints(this.bottomSeparator).setConstraint(this.east, this.layout.getConstraint(this.east, this.topSeparator));
		this.layout.getConstraints(this.bottomSeparator).setConstraint(this.west, this.layout.getConstraint(this.west, this.topSeparator));
		
		this.panel.add(this.okButton);
		this.panel.add(this.cancelButton);
		this.layout.putConstraint(this.north, this.okButton, this.vDist, this.south, this.bottomSeparator);
		this.layout.putConstraint(this.north, this.cancelButton, this.vDist, this.south, this.bottomSeparator);
		// Cancel is rightmost on Windows and OK rightmost elsewhere; the other button ends dist
		// pixels to its left.
		if (Constants.isWindows) {
			this.layout.putConstraint(this.east, this.cancelButton, 0, this.east, this.topSeparator);
			this.layout.putConstraint(this.east, this.okButton, -this.dist, this.west, this.cancelButton);
		} else {
			this.layout.putConstraint(this.east, this.okButton, 0, this.east, this.topSeparator);
			this.layout.putConstraint(this.east, this.cancelButton, -this.dist, this.west, this.okButton);
		}
		
		// The panel's size is derived from its content, a margin under the buttons and right of
		// the separator, which the scroll pane uses.
		this.layout.putConstraint(this.south, this.panel, this.panelMargin, this.south, this.okButton);
		this.layout.putConstraint(this.east, this.panel, this.panelMargin, this.east, this.topSeparator);
		
		// The preferred size is read before pack, plus 50 pixels of height.
		Dimension d = getPreferredSize();
		d = new Dimension(d.width, d.height + 50);
		setPreferredSize(d);
		
		
		// Enter triggers OK through the default button.
		getRootPane().setDefaultButton(this.okButton);

		validate();
		pack();
		

		this.okButton.setVisible(false);
		this.okButton.setVisible(true);
		validate();
	}
	
	private void initListeners() {
		Component[] everything = this.panel.getComponents();
		for (Component comp : everything) {
			comp.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent evt) {
					if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
						cancelButtonAction();
					}
				}
			});
		}
		
		this.showpassCheckBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent evt) {
				// Toggling does nothing for a non-secret variable, whose plain field stays
				// visible. For a secret one, the text is copied into the field about to be shown,
				// so edits survive the swap.
				if (variable.isSecret()) {
					if (showpassCheckBox.isSelected()) {
						//show text. we have to change from password field to text field.
						String pass = valuePassField.getText();
						valueField.setText(pass);
						valueField.setVisible(true);
						valuePassField.setVisible(false);
					} else {
						//don't show password; change the text field to password field.
						String pass = valueField.getText();
						valuePassField.setText(pass);
						valueField.setVisible(false);
						valuePassField.setVisible(true);
					}
				}
			}
		
		});
		
		this.okButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okButtonAction();
			}
		});
		
		this.cancelButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonAction();
			}
		});
	}
	
	private void populateData() {
		// Both fields start with the raw value, so either one can be read on OK.
		this.valueField.setText(this.variable.getRawValue());
		this.valuePassField.setText(this.variable.getRawValue());
	}

	private void okButtonAction() {
		// The value is read from the field currently visible: for a secret variable that is the
		// plain field when the checkbox is ticked, otherwise the password field.
		String value = "";
		if (this.variable.isSecret()) {
			if (this.showpassCheckBox.isSelected()) {
				value = this.valueField.getText();
			} else {
				value = this.valuePassField.getText();
			}
		} else {
			value = this.valueField.getText();
		}
		// The Variable is updated first, then the same string is put into column 1 of the row and
		// a cell-updated event is fired so table listeners see the change.
		this.variable.setValue(value);
		this.modified = true;
		this.tableModel.setValueAt(value, row, 1);
		this.tableModel.fireTableCellUpdated(row, 1);
		this.dispose();
	}
	
	private void cancelButtonAction() {
		// Leaves the Variable and the table untouched, and showDialog returns false.
		this.modified = false;
		this.dispose();
	}
	
	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	/**
	 * A window-closing event takes the same path as Cancel.
	 */
	public void windowClosing(WindowEvent e) {
		this.cancelButtonAction();
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {	
	}
	
	/* Margins and spacing used by the layout */
	private int              panelMargin    = 20;
	/**
	 * Gap in pixels between the label and its field and between the two buttons.
	 */
	private int              dist           = 5;
	/**
	 * Vertical gap in pixels between stacked widgets; the label uses vDist+2.
	 */
	private int              vDist          = 8;
	
	/**
	 * Outcome returned by showDialog, true only after okButtonAction.
	 */
	private boolean          modified;
	private Variable         variable;
	private VariablesTableModel tableModel;
	/**
	 * Table row passed to the constructor; its column 1 receives the value on OK.
	 */
	private int              row;
	
	/**
	 * Short aliases for the SpringLayout edge names used in the constraint calls.
	 */
	private final String     west  = SpringLayout.WEST;
	private final String     east  = SpringLayout.EAST;
	private final String     north = SpringLayout.NORTH;
	private final String     south = SpringLayout.SOUTH;
	
	/* These are Swing components that need to be accessed across the methods of this class. */
	private JLabel           paramNameLabel;
	private JTextArea        paramDescTextArea;
	private JLabel           valueLabel;
	private JTextField       valueField;
	private JTextField       valuePassField;
	private JSeparator       topSeparator;
	private JSeparator       bottomSeparator;
	private JCheckBox        showpassCheckBox;
	private JButton          okButton;
	private JButton          cancelButton;
	
	private JPanel           panel;
	private JScrollPane      panelScrollPane;
	private SpringLayout     layout;
	
	static final long serialVersionUID = 1L;

}
