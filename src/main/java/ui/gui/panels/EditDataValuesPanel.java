/*
 * Keeps the module's values as rows of a one-column table while the dialog is open and writes them
 * back only in okEditAction, so the module is unchanged until OK. Every action that reads or
 * changes rows first ends any cell edit in progress, so a half-typed value is committed before
 * rows are added, removed or stored. The Add button asks for file or directory paths when the
 * module's parameter type is File or Directory, and for a free string otherwise.
 */
package ui.gui.panels;

import data.Variable;
import data.module.DataModule;
import data.parameter.Parameter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;

/**
 * The values of a data source (what it gives to the modules connected to it) or a data sink
 * (where it puts what it receives): file paths, or strings for a module of another type. A value
 * is changed in its cell; "Add..." picks files (or asks for a string), "Remove" drops the selected
 * rows. OK stores the list in the module.
 */
public class EditDataValuesPanel extends JPanel implements ModuleEditor {

	private static final long serialVersionUID = 1L;

	private final JDialog ownerDialog;
	private final DataModule module;
	/**
	 * Holds the raw value strings, and its cells stay editable so any row can be retyped in place;
	 * it is the only copy of the values until OK.
	 */
	private final DefaultTableModel tableModel = new DefaultTableModel(new Object[] { "Value" }, 0);
	private final JTable table = new JTable(tableModel);

	public EditDataValuesPanel(JDialog owner, DataModule m) {
		super(new BorderLayout(5, 5));
		this.ownerDialog = owner;
		this.module = m;
		for (Variable v : m.getValues()) {
			tableModel.addRow(new Object[] { v.getRawValue() });
		}
		add(new JScrollPane(table), BorderLayout.CENTER);
		JButton addButton = ComponentFactory.button("Add...");
		JButton removeButton = ComponentFactory.button("Remove");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(removeButton);
		buttons.add(addButton);
		add(buttons, BorderLayout.SOUTH);
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addAction();
			}
		});
		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ends the edit first so the editor is not left on a row that is about to be
				// removed.
				stopEditing();
				int[] rows = table.getSelectedRows();
				// Removes from the highest selected index down so the indices still to be removed
				// stay valid; e.g. with rows 1 and 3 selected, row 3 goes first and then row 1.
				for (int i = rows.length - 1; i >= 0; i--) {
					tableModel.removeRow(rows[i]);
				}
			}
		});
	}

	private void addAction() {
		stopEditing();
		String type = module.getParameterType();
		if (Parameter.TYPE_FILE.equals(type) || Parameter.TYPE_DIRECTORY.equals(type)) {
			JFileChooser chooser = new JFileChooser();
			chooser.setMultiSelectionEnabled(true);
			// The chooser's mode follows the type: File allows only files and Directory only
			// directories. Several can be picked at once, and each becomes its own row holding its
			// path.
			chooser.setFileSelectionMode(Parameter.TYPE_FILE.equals(type) ? JFileChooser.FILES_ONLY : JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showDialog(ownerDialog, "Add") == JFileChooser.APPROVE_OPTION) {
				for (File f : chooser.getSelectedFiles()) {
					tableModel.addRow(new Object[] { f.getPath() });
				}
			}
		} else {
			String value = JOptionPane.showInputDialog(ownerDialog, "Value:", "Add value", JOptionPane.PLAIN_MESSAGE);
			// A null result means the input dialog was cancelled, so nothing is added. An empty
			// string is still added as a row but is dropped again on OK.
			if (value != null) {
				tableModel.addRow(new Object[] { value });
			}
		}
	}

	/**
	 * Commits the cell being edited, if any, into the table model so that reads of the model see
	 * the typed text.
	 */
	private void stopEditing() {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}

	@Override
	public boolean preOkEditAction() {
		stopEditing();
		return true;
	}

	@Override
	public void okEditAction() {
		// Replaces the module's whole value list with the rows, in table order.
		module.clearValues();
		for (int row = 0; row < tableModel.getRowCount(); row++) {
			// Cells are trimmed and blank ones skipped; e.g. rows '  a.txt ', '' and ' ' store
			// just 'a.txt'.
			String value = String.valueOf(tableModel.getValueAt(row, 0)).trim();
			if (value.length() > 0) {
				module.addValue(new Variable(value));
			}
		}
	}

	@Override
	public void cancelEditAction() {
	}

	@Override
	public void tabActivated() {
	}
}
