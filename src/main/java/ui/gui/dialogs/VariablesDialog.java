/*
 * Shows in a table the variables of a chosen group followed by those of each ancestor group, each
 * row carrying its Variable as a hidden seventh value. setCurrentModuleGroup rebuilds every row
 * and is run again after each add or remove, so the table follows the groups. rowSelectionChanged
 * limits Remove to rows owned by the shown group. Table selection and mouse events go to
 * VariablesTableListener, keys and window moves or resizes to VariablesDialogListener.
 * setVariableOrders writes the row order back into the shown group's variables.
 */
package ui.gui.dialogs;

import data.InvalidVariableNameException;
import data.Variable;
import data.module.ModuleGroup;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import ui.gui.ComponentFactory;
import ui.gui.listeners.VariablesDialogListener;
import ui.gui.listeners.VariablesTableListener;
import ui.gui.table.VariablesTableModel;

/**
 * The workflow variables of the group shown, and of the groups around it: name, value,
 * description, required and secret flags. The group's own rows can be edited (undoably), added
 * and removed.
 */
public class VariablesDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final VariablesTableModel model = new VariablesTableModel();
	private final JTable table = new JTable(model);
	private final JButton addButton;
	private final JButton removeButton;
	/**
	 * Group whose own variables can be added or removed; null until setCurrentModuleGroup is
	 * called, which keeps Add disabled.
	 */
	private ModuleGroup moduleGroup;

	public VariablesDialog(JFrame owner) {
		super(owner, "Variables");
		addButton = ComponentFactory.button("Add");
		removeButton = ComponentFactory.button("Remove");
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addVariable();
			}
		});
		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeVariable();
			}
		});
		VariablesTableListener tableListener = new VariablesTableListener(this, table, model);
		table.getSelectionModel().addListSelectionListener(tableListener);
		table.addMouseListener(tableListener);
		table.addMouseMotionListener(tableListener);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(addButton);
		buttons.add(removeButton);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// where and as large as it was left
		Point size = PersonalLibraryDialog.readPair("varFrameSize", new Point(640, 300));
		setSize(new Dimension(size.x, size.y));
		Point location = PersonalLibraryDialog.readPair("varFrameLocation", null);
		if (location != null) {
			setLocation(location);
		} else {
			setLocationRelativeTo(owner);
		}
		VariablesDialogListener listener = new VariablesDialogListener(this);
		table.addKeyListener(listener);
		addComponentListener(listener);
		// Sets the buttons before any group is shown: no row is selected and moduleGroup is null,
		// so both start disabled.
		rowSelectionChanged();
	}

	/**
	 * Shows the variables of the group and of the groups around it.
	 */
	public void setCurrentModuleGroup(ModuleGroup moduleGroup) {
		this.moduleGroup = moduleGroup;
		model.clearAllRows();
		// Walks from the shown group up through its parents, so the group's own rows come first,
		// then its parent's, and so on to the root.
		for (ModuleGroup g = moduleGroup; g != null; g = g.getParentModule()) {
			List<Variable> vars = new ArrayList<Variable>(g.getVariables().values());
			Collections.sort(vars, Variable.ORDER_SORT);
			// A group with no name gives an empty scope cell.
			String scope = g.getName() == null ? "" : g.getName();
			for (Variable v : vars) {
				// Secret values are masked in the value cell only; the Variable kept in the last
				// column still holds the raw value.
				model.addRow(new Object[] { v.getName(), v.isSecret() ? "********" : v.getRawValue(),
						v.getDescription(), v.isRequired(), v.isSecret(), scope, v });
			}
		}
		// Run after the rows change, so the columns fit the new text.
		packColumnWidth();
		rowSelectionChanged();
	}

	/**
	 * Remove works on a row of the group shown.
	 */
	public void rowSelectionChanged() {
		int row = table.getSelectedRow();
		// Compares the owning group by identity, so a parent's variable is not counted as the
		// shown group's own even if it has the same name as one of them.
		boolean own = row >= 0 && ((Variable) model.getValueAt(row, 6)).getModuleGroup() == moduleGroup;
		removeButton.setEnabled(own);
		addButton.setEnabled(moduleGroup != null);
	}

	/**
	 * Fits each column to its widest text.
	 */
	public void packColumnWidth() {
		for (int c = 0; c < model.getColumnCount(); c++) {
			TableColumn column = table.getColumnModel().getColumn(c);
			// Starts from the header's own width, so a column is never narrower than its title,
			// even with no rows.
			int width = table.getTableHeader().getDefaultRenderer()
					.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, 0, c)
					.getPreferredSize().width;
			for (int r = 0; r < model.getRowCount(); r++) {
				width = Math.max(width, table.getCellRenderer(r, c)
						.getTableCellRendererComponent(table, model.getValueAt(r, c), false, false, r, c)
						.getPreferredSize().width);
			}
			// Adds 10 px to the widest content: a 60 px header and a widest cell of 85 px give 95.
			column.setPreferredWidth(width + 10);
		}
	}

	/**
	 * Numbers the group's variables in the order of the rows.
	 */
	public void setVariableOrders() {
		// Counts only the shown group's rows, so its variables get 0, 1, 2… in table order,
		// whatever parent rows lie between them.
		int order = 0;
		for (int r = 0; r < model.getRowCount(); r++) {
			Variable v = (Variable) model.getValueAt(r, 6);
			if (v.getModuleGroup() == moduleGroup) {
				v.setOrder(order++);
			}
		}
	}

	private void addVariable() {
		String name = JOptionPane.showInputDialog(this, "Variable name:", "Add Variable", JOptionPane.PLAIN_MESSAGE);
		if (name == null || name.trim().isEmpty()) {
			return;
		}
		name = name.trim();
		// Only the shown group is checked, so a name already used in a parent group is not
		// rejected.
		if (moduleGroup.getVariables().containsKey(name)) {
			JOptionPane.showMessageDialog(this, "The variable " + name + " exists already.", "Add Variable",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		Variable v = new Variable(name, "");
		// The new variable goes after the existing ones: with 3 variables it gets order 3.
		v.setOrder(moduleGroup.getVariables().size());
		try {
			// Whether the name is valid is decided by the group; on rejection its message is shown
			// and nothing is added.
			moduleGroup.setVariableValue(name, v);
		} catch (InvalidVariableNameException ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Add Variable", JOptionPane.ERROR_MESSAGE);
			return;
		}
		setCurrentModuleGroup(moduleGroup);
	}

	private void removeVariable() {
		int row = table.getSelectedRow();
		if (row < 0) {
			return;
		}
		Variable v = (Variable) model.getValueAt(row, 6);
		// Removes by name from the shown group. This matches the selected row because Remove is
		// enabled only for rows that belong to that group.
		moduleGroup.removeVariable(v.getName());
		// Rebuilds the table from the groups, so the removed row disappears and the button states
		// are recomputed.
		setCurrentModuleGroup(moduleGroup);
	}
}
