/*
 * Collects values for a set of variables in one modal dialog and writes them back into those
 * Variable objects when OK is pressed. The constructor copies the set into a list, then builds the
 * widgets, lays them out, attaches listeners and centres the dialog, and that order matters
 * because listeners are attached only to what the panel already holds. After sorting, each
 * variable owns the same index in three parallel arrays: a label, a plain text field and a
 * password field, with only one of the two fields visible. showDialog blocks until OK or Cancel
 * disposes the dialog, then returns the flag those actions set.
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
import java.awt.event.WindowListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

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

/**
 * Prompts the user to enter values for required variables that are missing a value
 * before the workflow can be started.
 */
public class EnterRequiredVariablesDialog extends JDialog implements WindowListener {
	/**
	 * Copy of the constructor's set; initComponents sorts it, and from then on index i here
	 * matches index i in valueLabels, valueFields and valuePassFields.
	 */
	private List<Variable>      variables;

	public EnterRequiredVariablesDialog(Set<Variable> vars) {
		super(PipelineFrame.getPipelineFrame(), true); /*true = modal*/
		this.variables = new LinkedList<Variable>();
		for (Variable v : vars) {
			this.variables.add(v);
		}
		/* These are just sanity checks. */
		if (this.variables == null) {
			throw new NullPointerException("Null parameter passed to EnterRequiredVariablesDialog constructor");
		} else if (this.variables.isEmpty()) {
			// An empty set would leave longestw_index at -1 and give displayWidgets no row 0 to
			// index, so it is rejected here.
			throw new NullPointerException("Empty list passed to EnterRequiredVariablesDialog constructor");
		}
		this.modified = false;
		// initLayout must run before initListeners, because the Escape-key listeners go only onto
		// components already added to the panel.
		this.initComponents();
		this.initLayout();
		this.initListeners();
		this.populateData();
		setLocationRelativeTo(PipelineFrame.getPipelineFrame());
	}
	
	/**
	 * Call this method to show dialog
	 * @return true if the entered values were accepted, otherwise false.
	 */
	public boolean showDialog() {
		// The dialog is modal, so this call blocks until okButtonAction or cancelButtonAction
		// disposes it; modified then holds their outcome.
		this.setVisible(true);
		return this.modified;
	}
	
	private void initComponents() {
		this.panel = new JPanel();
		
		// Suffix for the title and messages; with two or more variables the title reads "Missing
		// variable values", with one it stays singular.
		String plural = "";
		if (this.variables.size() > 1) {
			plural = "s";
		}
		
		this.setTitle("Missing variable value" + plural);
		
		this.paramNameLabel = ComponentFactory.label("Please enter value" + plural + " for required variable" + plural);
		Font font = this.paramNameLabel.getFont();
		font = new Font(font.getName(), Font.BOLD, font.getSize());
		this.paramNameLabel.setFont(font);
		
		int count = this.variables.size();
		
		this.paramDescTextArea = ComponentFactory.textarea(
				"In order to start the workflow, missing required value" + plural + " should " +
				"be provided. Mouse over on empty field" + plural + " to read variable description.");
		this.paramDescTextArea.setEditable(false);
		this.paramDescTextArea.setLineWrap(true);
		this.paramDescTextArea.setWrapStyleWord(true);
		// Giving the read-only text area the panel background makes it read like a plain label.
		this.paramDescTextArea.setBackground(this.panel.getBackground());
		
		this.valueFields     = new JTextField[count];
		this.valuePassFields = new JTextField[count];
		this.valueLabels     = new JLabel[count];
		
		// Sorting happens before the arrays are filled, so every array index follows ORDER_SORT
		// order rather than the set's iteration order.
		Collections.sort(this.variables, Variable.ORDER_SORT);
		
		for (int i=0; i<count; i++) {
			Variable v = this.variables.get(i);
			
			// Each variable gets both a plain and a password field; isSecret decides which one
			// starts visible, and the checkbox listener swaps them later.
			this.valueFields[i] = ComponentFactory.textfield(6);
			// Height is capped at the preferred height while the width may grow up to
			// Short.MAX_VALUE.
			this.valueFields[i].setMaximumSize(new Dimension(Short.MAX_VALUE, this.valueFields[i].getPreferredSize().height));
			if (v.isSecret()) {
				this.valueFields[i].setVisible(false);
			} else {
				this.valueFields[i].setVisible(true);
			}
			
			this.valuePassFields[i] = ComponentFactory.passwordfield(6);
			this.valuePassFields[i].setMaximumSize(new Dimension(Short.MAX_VALUE, this.valuePassFields[i].getPreferredSize().height));
			if (v.isSecret()) {
				this.valuePassFields[i].setVisible(true);
			} else {
				this.valuePassFields[i].setVisible(false);
			}
			
			this.valueLabels[i] = ComponentFactory.label(v.getName() + ":  ");
			
			String desc = v.getDescription();
			// Tooltips are set only for a description with non-whitespace text, on the label and
			// both fields, so hovering any of them shows it.
			if (desc.trim().length() > 0) {
				this.valueFields[i].setToolTipText(desc);
				this.valuePassFields[i].setToolTipText(desc);
				this.valueLabels[i].setToolTipText(desc);
			}
		}
		
		this.okButton       = ComponentFactory.button("OK");
		this.cancelButton   = ComponentFactory.button("Cancel");
		
		this.topSeparator    = new JSeparator();
		this.topSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));
		this.topSeparator.setMinimumSize(new Dimension(240, 10));
		
		this.bottomSeparator = new JSeparator();
		this.bottomSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));
		this.bottomSeparator.setMinimumSize(new Dimension(240, 10));
		
		this.showpassCheckBox = ComponentFactory.checkbox("Show hidden characters");
		
		this.panelScrollPane = new JScrollPane(this.panel);
		this.panelScrollPane.createVerticalScrollBar();
	}
	
	private void initLayout() {
		this.displayWidgets();
	}
	
	private void displayWidgets() {
		// A fresh SpringLayout is built on each call, and removeAll clears earlier widgets before
		// they are re-added in top-to-bottom order.
		this.layout = new SpringLayout();
		getContentPane().add(this.panelScrollPane);
		
		this.panel.setLayout(layout);

		this.panel.removeAll();

		this.panel.add(this.paramNameLabel);
		this.layout.putConstraint(this.north, this.paramNameLabel, this.panelMargin, this.north, this.panel);
		this.layout.putConstraint(this.west, this.paramNameLabel, this.panelMargin, this.west, this.panel);

		this.panel.add(this.paramDescTextArea);
		this.layout.putConstraint(this.north, this.paramDescTextArea, this.vDist, this.south, this.paramNameLabel);
		// The text area spans from the top separator's west edge to its east edge, so the
		// separator width sets the text width.
		this.layout.getConstraints(this.paramDescTextArea).setConstraint(this.east, this.layout.getConstraint(this.east, this.topSeparator));
		this.layout.putConstraint(this.west, this.paramDescTextArea, 0, this.west, this.topSeparator);
		
		this.panel.add(this.topSeparator);
		this.layout.putConstraint(this.north, this.topSeparator, this.dist, this.south, this.paramDescTextArea);
		this.layout.putConstraint(this.west, this.topSeparator, this.panelMargin, this.west, this.panel);
		
		// Separator width is the bold heading width plus 20, never below 240: a 300-pixel heading
		// gives 320, while a 180-pixel heading gives 200, which is raised to 240. Both separators
		// share this width, and it becomes the right edge for the fields and buttons.
		int minWidth = this.paramNameLabel.getPreferredSize().width + 20;
		if (minWidth<240) {
			minWidth=240;
		}
		this.topSeparator.setPreferredSize(new Dimension(minWidth, 10));
		this.bottomSeparator.setPreferredSize(new Dimension(minWidth, 10));
		
		int count = this.variables.size();
		
		/* Find the label with the longest variable name; the other labels are right-aligned to it. */
		int longestw = -1;
		int longestw_index = -1;
		JLabel longestLabel = null;
		
		// Strict greater-than keeps the first of several equally long names; length is counted in
		// characters of the sorted names, not in pixels.
		for (int i=0; i<count; i++) {
			int leng = this.variables.get(i).getName().length();
			if (leng > longestw) {
				longestw = leng;
				longestw_index = i;
				longestLabel = this.valueLabels[i];
			}
		}
		
		// Only the longest label is pinned to the panel's west margin; every other label is
		// right-aligned to its east edge. With sorted names "in", "output", "x", label 1 sits at
		// the margin and labels 0 and 2 end where "output:  " ends.
		this.panel.add(this.valueLabels[longestw_index]);
		this.layout.putConstraint(this.west, this.valueLabels[longestw_index], this.panelMargin, this.west, this.panel);
		
		// The longest label was already added above, so label 0 is added here only when it is a
		// different component.
		if (longestw_index != 0) {
			this.panel.add(this.valueLabels[0]);
		}
		
		// Labels sit 2 pixels lower than the fields of the same row, vDist+2 against vDist.
		this.layout.putConstraint(this.north, this.valueLabels[0], this.vDist+2, this.south, this.topSeparator);
		
		if (longestw_index != 0) {
			this.layout.putConstraint(this.east, this.valueLabels[0], 0, this.east, longestLabel);
		}
		
		// Both fields of a row share the same bounds, from dist past the label to the separator's
		// east edge; whichever one is visible is what the user sees.
		this.panel.add(this.valueFields[0]);
		this.layout.putConstraint(this.north, this.valueFields[0], this.vDist, this.south, this.topSeparator);
		this.layout.getConstraints(this.valueFields[0]).setConstraint(this.east, this.layout.getConstraint(this.east, this.topSeparator));
		this.layout.putConstraint(this.west, this.valueFields[0], this.dist, this.east, this.valueLabels[0]);
		
		this.panel.add(this.valuePassFields[0]);
		this.layout.putConstraint(this.north, this.valuePassFields[0], this.vDist, this.south, this.topSeparator);
		this.layout.getConstraints(this.valuePassFields[0]).setConstraint(this.east, this.layout.getConstraint(this.east, this.topSeparator));
		this.layout.putConstraint(this.west, this.valuePassFields[0], this.dist, this.east, this.valueLabels[0]);
		
		// Row i hangs below row i-1: labels and plain fields go below valueFields[i-1], password
		// fields below valuePassFields[i-1].
		for (int i=1; i<count; i++) {
			
			if (longestw_index != i) {
				this.panel.add(this.valueLabels[i]);
				this.layout.putConstraint(this.east, this.valueLabels[i], 0, this.east, longestLabel);
				
			}
			this.layout.putConstraint(this.north, this.valueLabels[i], this.vDist+2, this.south, this.valueFields[i-1]);
			
			
			this.panel.add(this.valueFields[i]);
			this.layout.putConstraint(this.north, this.valueFields[i], this.vDist, this.south, this.valueFields[i-1]);
			this.layout.getConstraints(this.valueFields[i]).setConstraint(this.east, this.layout.getConstraint(this.east, this.topSeparator));
			this.layout.putConstraint(this.west, this.valueFields[i], this.dist, this.east, this.valueLabels[i]);
			
			this.panel.add(this.valuePassFields[i]);
			this.layout.putConstraint(this.north, this.valuePassFields[i], this.vDist, this.south, this.valuePassFields[i-1]);
			this.layout.getConstraints(this.valuePassFields[i]).setConstraint(this.east, this.layout.getConstraint(this.east, this.topSeparator));
			this.layout.putConstraint(this.west, this.valuePassFields[i], this.dist, this.east, this.valueLabels[i]);
		}
		
		this.panel.add(this.showpassCheckBox);
		// The checkbox goes below the last row's plain field and lines up with the west edge of
		// label 0.
		this.layout.putConstraint(this.north, this.showpassCheckBox, this.vDist, this.south, this.valueFields[count-1]);
		this.layout.putConstraint(this.west, this.showpassCheckBox, 0, this.west, this.valueLabels[0]);
		
		this.panel.add(this.bottomSeparator);
		this.layout.putConstraint(this.north, this.bottomSeparator, this.vDist, this.south, this.showpassCheckBox);
		this.layout.getConstraints(this.bottomSeparator).setConstraint(this.east, this.layout.getConstraint(this.east, this.topSeparator));
		this.layout.getConstraints(this.bottomSeparator).setConstraint(this.west, this.layout.getConstraint(this.west, this.topSeparator));
		
		this.panel.add(this.okButton);
		this.panel.add(this.cancelButton);
		this.layout.putConstraint(this.north, this.okButton, this.vDist, this.south, this.bottomSeparator);
		this.layout.putConstraint(this.north, this.cancelButton, this.vDist, this.south, this.bottomSeparator);
		// On Windows Cancel is at the right edge with OK to its left; elsewhere OK is rightmost.
		// The other button's east edge sits dist pixels left of the anchor button's west edge.
		if (Constants.isWindows) {
			this.layout.putConstraint(this.east, this.cancelButton, 0, this.east, this.topSeparator);
			this.layout.putConstraint(this.east, this.okButton, -this.dist, this.west, this.cancelButton);
		} else {
			this.layout.putConstraint(this.east, this.okButton, 0, this.east, this.topSeparator);
			this.layout.putConstraint(this.east, this.cancelButton, -this.dist, this.west, this.okButton);
		}
		
		// These two constraints give the panel a preferred size from its content, a margin below
		// the buttons and right of the separator, which the scroll pane then uses.
		this.layout.putConstraint(this.south, this.panel, this.panelMargin, this.south, this.okButton);
		this.layout.putConstraint(this.east, this.panel, this.panelMargin, this.east, this.topSeparator);
		
		// The preferred size is read before pack and given 50 extra pixels of height.
		Dimension d = getPreferredSize();
		d = new Dimension(d.width, d.height + 50);
		setPreferredSize(d);
		
		
		// Enter in a field triggers OK through the root pane's default button.
		getRootPane().setDefaultButton(this.okButton);

		validate();
		pack();
		

		this.okButton.setVisible(false);
		this.okButton.setVisible(true);
		validate();
	}
	
	private void initListeners() {
		// Only the panel's direct children get the Escape listener, so displayWidgets must already
		// have added them.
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
			public void itemStateChanged(ItemEvent evt) {
				int count = variables.size();
				// When showing, each secret variable's text moves from the password field into the
				// plain field before the swap, and unchecking copies it back, so typed text
				// survives any number of toggles. Non-secret rows are not touched.
				if (showpassCheckBox.isSelected()) {
					//show text. we have to change from password field to text field.
					for (int i=0; i<count; i++) {
						Variable v = variables.get(i);
						if (v.isSecret()) {
							String pass = valuePassFields[i].getText();
							valueFields[i].setText(pass);
							valueFields[i].setVisible(true);
							valuePassFields[i].setVisible(false);
						}
					}
				} else {
					//don't show password; change the text field to password field.
					for (int i=0; i<count; i++) {
						Variable v = variables.get(i);
						if (v.isSecret()) {
							String pass = valueFields[i].getText();
							valuePassFields[i].setText(pass);
							valueFields[i].setVisible(false);
							valuePassFields[i].setVisible(true);
						}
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
	}
	
	private void okButtonAction() {
		// Each value comes from whichever field is visible: for a secret that depends on the
		// checkbox, because only the visible field holds the latest text.
		int count = this.variables.size();
		for (int i=0; i<count; i++) {
			String value = "";
			Variable v = this.variables.get(i);
			
			if (v.isSecret()) {
				if (this.showpassCheckBox.isSelected()) {
					value = this.valueFields[i].getText();
				} else {
					value = this.valuePassFields[i].getText();
				}
			} else {
				value = this.valueFields[i].getText();
			}
			// Every variable is assigned, including an empty string when its field was left blank.
			v.setValue(value);
		}
		// Set before dispose, so showDialog, unblocked by dispose, returns true.
		this.modified = true;
		this.dispose();
	}
	
	private void cancelButtonAction() {
		// Values are left unchanged and showDialog returns false.
		this.modified = false;
		this.dispose();
	}
	
	/* Margins and spacing used by the layout */
	private int              panelMargin    = 20;
	/**
	 * Gap in pixels between a label and its field and between the two buttons.
	 */
	private int              dist           = 5;
	/**
	 * Vertical gap in pixels between stacked widgets; labels use vDist+2.
	 */
	private int              vDist          = 8;
	
	/**
	 * Result returned by showDialog: true only after okButtonAction.
	 */
	private boolean          modified;
	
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
	/**
	 * Parallel arrays indexed like variables after sorting.
	 */
	private JLabel[]         valueLabels;
	private JTextField[]     valueFields;
	private JTextField[]     valuePassFields;
	private JSeparator       topSeparator;
	private JSeparator       bottomSeparator;
	private JCheckBox        showpassCheckBox;
	private JButton          okButton;
	private JButton          cancelButton;
	
	private JPanel           panel;
	private JScrollPane      panelScrollPane;
	private SpringLayout     layout;
	
	static final long serialVersionUID = 1L;

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// A window-closing event takes the same path as Cancel.
		this.cancelButtonAction();
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}
}
