/*
 * A modal editor for one variable's description. OK passes the text to the table model at the
 * given row and column 2, marks the dialog modified and disposes it. showDialog blocks until the
 * dialog closes and returns that flag.
 */
package ui.gui.dialogs;

import data.Variable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.table.VariablesTableModel;

/**
 * Dialog to edit the description of a variable. OK writes column 2 of the row through the table
 * model, which makes the edit undoable.
 */
public class EditVariableDescriptionDialog extends JDialog {

	static final long serialVersionUID = 1L;

	private final VariablesTableModel tableModel;
	/**
	 * Row index in the table model, used exactly as given.
	 */
	private final int row;
	private final JTextArea descriptionArea;
	private boolean modified = false;

	public EditVariableDescriptionDialog(Variable var, VariablesTableModel tableModel, int row) {
		super(PipelineFrame.getPipelineFrame(), "Edit Description", true);
		// Checked after the superclass constructor has already fetched the owner frame; a null
		// variable or model throws with this message.
		if (var == null || tableModel == null) {
			throw new NullPointerException("Null parameter passed to EditVariableDescriptionDialog constructor");
		}
		this.tableModel = tableModel;
		this.row = row;
		descriptionArea = ComponentFactory.textarea(var.getDescription());
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		JButton ok = ComponentFactory.button("OK");
		JButton cancel = ComponentFactory.button("Cancel");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Goes through setValueAt rather than the variable, so the model applies the
				// change.
				EditVariableDescriptionDialog.this.tableModel.setValueAt(descriptionArea.getText(),
						EditVariableDescriptionDialog.this.row, 2);
				modified = true;
				dispose();
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(ComponentFactory.label("Description of " + var.getName() + ":"), BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(descriptionArea);
		scroll.setPreferredSize(new Dimension(320, 120));
		panel.add(scroll, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		panel.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(PipelineFrame.getPipelineFrame().getVariablesDialog());
	}

	/**
	 * Shows the dialog (modal).
	 *
	 * @return true when OK was pressed
	 */
	public boolean showDialog() {
		// Blocks until OK or Cancel disposes the dialog; closing with the window button leaves
		// modified false.
		setVisible(true);
		return modified;
	}
}
