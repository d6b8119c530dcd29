/*
 * Each table row carries two objects besides its visible cells. Column 5 holds a working copy of a
 * ConcreteParameter that all edits go to, and column 6 holds the module's original, or null for a
 * parameter added in this dialog. Cell edits reach cellEdited through a table model listener, and
 * the detail fields write straight into the selected row's working copy (currParam) as keys are
 * released. The sub-tabs are told of each selection change through parameterTableRowChanged.
 * Nothing touches the module until okEditAction deletes the removed originals, copies each working
 * copy into its original or adds it, applies the state column, and finally turns dependency IDs
 * back into names.
 */
package ui.gui.panels;

import data.module.Module;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.listeners.ModuleParamTableListener;
import ui.gui.table.ParameterTableModel;
import util.ModuleUtils;
import web.webservices.WebServiceUI;

/**
 * The parameter browser of the module properties dialog: a table of the module's parameters
 * (name, type, state, required, input) with Add and Remove, and below it sub-tabs for the
 * selected parameter: General (command-line switch, cardinality, description, enumerations,
 * acceptable file types), Dependencies,
 * Transformations and, for a web service module, the output part that feeds an output.
 * Rows hold working copies; OK writes them back to the module.
 */
public class EditModuleParametersPanel extends JPanel implements ModuleEditor {

	private static final long serialVersionUID = 1L;

	protected final JDialog ownerDialog;
	protected final Module module;

	private ParameterTableModel parameterTableModel;
	private JTable parameterTable;
	private JButton addParameterButton;
	private JButton removeParameterButton;
	private JTabbedPane detailTabs;
	private JTextArea descriptionTextArea;
	private JTextField enumerationsField;
	private JTextField prefixField;
	private JTextField cardinalityField;
	private JLabel enumerationsLabel;
	private AcceptableFileTypesPanel fileTypesPanel;
	private JScrollPane fileTypesScrollPane;
	/**
	 * The sub-tabs that follow the selected row; each gets parameterTableRowChanged with the
	 * selected working copy, or null.
	 */
	private final List<ParameterPanel> parameterPanels = new LinkedList<ParameterPanel>();
	/**
	 * Non-null only for a web service module, and then also a member of parameterPanels.
	 */
	private ParameterWSGeneralPanel wsPanel;

	/**
	 * Originals of rows removed in this dialog, taken out of the module only on OK; rows added
	 * here have no original and are simply dropped.
	 */
	private final List<ConcreteParameter> toBeDeleted = new LinkedList<ConcreteParameter>();
	/**
	 * The working copy the detail fields write into. It is null while no single row is selected,
	 * and during parameterTableRowChanged until every field shows the new row's values.
	 */
	private ConcreteParameter currParam;
	/**
	 * True while cellEdited itself changes state cells, so those changes are not handled again as
	 * new edits by the listener.
	 */
	private boolean ignoreEvents;

	public EditModuleParametersPanel(JDialog owner, Module m) {
		this(owner, m, true);
	}

	/**
	 * With withTransformations false, the Transformations tab is left out.
	 */
	protected EditModuleParametersPanel(JDialog owner, Module m, boolean withTransformations) {
		this.ownerDialog = owner;
		this.module = m;
		initComponents(withTransformations);
		// Listeners go on before rows are added, which does no harm because the model listener
		// ignores inserts. The final parameterTableRowChanged puts the details into the empty,
		// disabled state, since no row is selected yet.
		initListeners();
		populateData();
		parameterTableRowChanged();
	}

	private void initComponents(boolean withTransformations) {
		setLayout(new BorderLayout());
		parameterTableModel = new ParameterTableModel(new LinkedList<Integer>());
		parameterTable = new JTable(parameterTableModel);
		parameterTable.getColumnModel().getColumn(0).setPreferredWidth(250);
		parameterTable.getColumnModel().getColumn(1).setPreferredWidth(90);
		parameterTable.getColumnModel().getColumn(2).setPreferredWidth(90);
		JScrollPane tablePane = new JScrollPane(parameterTable);
		tablePane.setPreferredSize(new Dimension(400, 150));

		addParameterButton = ComponentFactory.button("Add");
		removeParameterButton = ComponentFactory.button("Remove");
		removeParameterButton.setEnabled(false);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(removeParameterButton);
		buttons.add(addParameterButton);
		JPanel top = new JPanel(new BorderLayout());
		top.add(tablePane, BorderLayout.CENTER);
		top.add(buttons, BorderLayout.SOUTH);

		JPanel general = new JPanel(new BorderLayout(5, 5));
		descriptionTextArea = ComponentFactory.textarea();
		descriptionTextArea.setLineWrap(true);
		descriptionTextArea.setWrapStyleWord(true);
		JScrollPane descPane = new JScrollPane(descriptionTextArea);
		descPane.setBorder(BorderFactory.createTitledBorder("Description"));
		descPane.setPreferredSize(new Dimension(200, 70));
		JPanel enumPanel = new JPanel(new BorderLayout(5, 5));
		enumerationsLabel = ComponentFactory.label("Values (comma separated):");
		enumerationsField = ComponentFactory.textfield(20);
		enumPanel.add(enumerationsLabel, BorderLayout.WEST);
		enumPanel.add(enumerationsField, BorderLayout.CENTER);
		fileTypesPanel = new AcceptableFileTypesPanel(ownerDialog);
		fileTypesScrollPane = new JScrollPane(fileTypesPanel);
		fileTypesScrollPane.setBorder(BorderFactory.createTitledBorder("Acceptable file types"));
		JPanel generalCenter = new JPanel(new GridLayout(1, 2, 5, 5));
		generalCenter.add(descPane);
		generalCenter.add(fileTypesScrollPane);
		JPanel switchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		prefixField = ComponentFactory.textfield(8);
		cardinalityField = ComponentFactory.textfield(4);
		switchPanel.add(ComponentFactory.label("Switch:"));
		switchPanel.add(prefixField);
		switchPanel.add(ComponentFactory.label("Cardinality (-1 any number):"));
		switchPanel.add(cardinalityField);
		general.add(switchPanel, BorderLayout.NORTH);
		general.add(generalCenter, BorderLayout.CENTER);
		general.add(enumPanel, BorderLayout.SOUTH);

		detailTabs = new JTabbedPane();
		detailTabs.addTab("General", general);
		ParameterDependencyPanel dependencyPanel = new ParameterDependencyPanel(null, parameterTable, parameterTableModel);
		parameterPanels.add(dependencyPanel);
		detailTabs.addTab("Dependencies", dependencyPanel);
		if (withTransformations) {
			ParameterTransformationPanel transformationPanel = new ParameterTransformationPanel(null, parameterTable, parameterTableModel);
			parameterPanels.add(transformationPanel);
			detailTabs.addTab("Transformations", transformationPanel);
		}
		// The web service output tab exists only for web service modules; wsPanel stays null
		// otherwise, and later code checks for that.
		if (module instanceof WebServiceModule) {
			wsPanel = new ParameterWSGeneralPanel(ownerDialog);
			parameterPanels.add(wsPanel);
			detailTabs.addTab("Web service output", wsPanel);
		}

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, detailTabs);
		split.setResizeWeight(0.5);
		add(split, BorderLayout.CENTER);
	}

	private void initListeners() {
		ModuleParamTableListener listener = new ModuleParamTableListener(parameterTable, parameterTableModel, this);
		parameterTable.getSelectionModel().addListSelectionListener(listener);
		parameterTable.addMouseListener(listener);
		parameterTable.addMouseMotionListener(listener);

		parameterTableModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				// Only updates of a real row count as edits: inserts, removals, the header row
				// (index -1) and updates while ignoreEvents is set are skipped. A whole-row update
				// carries column -1, which matches no case in cellEdited.
				if (ignoreEvents || e.getType() != TableModelEvent.UPDATE || e.getFirstRow() < 0) {
					return;
				}
				cellEdited(e.getFirstRow(), e.getColumn());
			}
		});
		addParameterButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addParameterAction();
			}
		});
		removeParameterButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeParameterAction();
			}
		});
		// The detail fields write into currParam on every key release, so the working copy stays
		// current and nothing needs saving when the selection moves.
		descriptionTextArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (currParam != null) {
					currParam.setDescription(descriptionTextArea.getText());
				}
			}
		});
		prefixField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (currParam != null) {
					currParam.setCLPrefix(prefixField.getText().trim());
				}
			}
		});
		cardinalityField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Only whole integers, optionally negative, are taken; e.g. '-1' sets -1 (any
				// number), while '-' or '3a' leave the previous cardinality in place.
				if (currParam != null && cardinalityField.getText().trim().matches("-?\\d+")) {
					currParam.setCardinality(Integer.parseInt(cardinalityField.getText().trim()));
				}
			}
		});
		enumerationsField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (currParam != null) {
					currParam.setEnumerations(splitEnumerations(enumerationsField.getText()));
				}
			}
		});
	}

	/**
	 * Splits on commas, trims each piece and drops empty ones; e.g. 'a, ,b,' gives [a, b], and
	 * empty text gives an empty array.
	 */
	private static String[] splitEnumerations(String text) {
		List<String> values = new ArrayList<String>();
		for (String s : text.split(",")) {
			if (s.trim().length() > 0) {
				values.add(s.trim());
			}
		}
		return values.toArray(new String[values.size()]);
	}

	private void populateData() {
		List<Parameter> params = module.getParameters();
		// Rows appear in the order that Parameter's natural ordering gives.
		Collections.sort(params);
		for (Parameter p : params) {
			// Metadata parameters and non-concrete ones get no row, so this panel never edits or
			// removes them.
			if (!(p instanceof ConcreteParameter) || p.isMetadata()) {
				continue;
			}
			ConcreteParameter cp = (ConcreteParameter) p;
			// The row's editable object is a clone, so the module is untouched until OK; the
			// original goes in column 6 to be updated then.
			ConcreteParameter clone = ModuleUtils.cloneConcreteParameter(cp);
			// While the dialog is open dependencies are held as IDs; OK turns them back to names.
			clone.setDependees(clone.getDependeesByID());
			clone.setDependents(clone.getDependentsByID());
			parameterTableModel.addRow(new Object[] { cp.getName(), cp.getParameterType(), stateOf(cp),
				cp.isRequired(), cp.isInput(), clone, cp });
		}
	}

	/**
	 * Exported takes precedence over the enabled flag, so an exported parameter shows Exported
	 * whatever isEnabled says.
	 */
	private static String stateOf(ConcreteParameter cp) {
		return cp.isExported() ? "Exported" : (cp.isEnabled() ? "Enabled" : "Disabled");
	}

	private ConcreteParameter rowParameter(int row) {
		return (ConcreteParameter) parameterTableModel.getValueAt(row, 5);
	}

	/**
	 * Mirrors one edited cell into the row's working copy and handles its knock-on effects on
	 * other rows.
	 */
	private void cellEdited(int row, int column) {
		ConcreteParameter cp = rowParameter(row);
		switch (column) {
			case 0: {
				String oldName = cp.getName();
				String newName = (String) parameterTableModel.getValueAt(row, 0);
				cp.setName(newName);
				// Cardinality and transformation bases refer to other parameters by name, so a
				// rename updates every working copy that points at the old name. Dependencies are
				// held as IDs and need no change.
				for (ConcreteParameter c : getParameters()) {
					if (oldName.equals(c.getCardinalityBase())) {
						c.setCardinalityBase(newName);
					}
					if (oldName.equals(c.getTransformationBase())) {
						c.setTransformationBase(newName);
					}
				}
				if (wsPanel != null) {
					wsPanel.parameterRenamed(oldName, newName);
				}
			} break;
			// Type and input decide which detail fields and tabs apply, so the details are
			// rebuilt.
			case 1:
				cp.setParameterType((String) parameterTableModel.getValueAt(row, 1));
				parameterTableRowChanged();
				break;
			case 2: {
				// The state lives only in the table cell here; okEditAction reads it from column
				// 2.
				String state = (String) parameterTableModel.getValueAt(row, 2);
				// Disabling spreads to the dependents; enabling or exporting to the dependees.
				List<String> related = state.equals("Disabled") ? cp.getDependents() : cp.getDependees();
				// With ignoreEvents set, the rows changed here do not run cellEdited themselves,
				// so the change reaches only direct dependents or dependees. E.g. disabling A,
				// whose dependents are B and C, sets B and C to Disabled but not C's own
				// dependents.
				ignoreEvents = true;
				for (String id : related) {
					for (int i = 0; i < parameterTableModel.getRowCount(); i++) {
						if (rowParameter(i).getID().equals(id)) {
							parameterTableModel.setValueAt(state, i, 2);
							break;
						}
					}
				}
				ignoreEvents = false;
			} break;
			case 3: {
				Boolean required = (Boolean) parameterTableModel.getValueAt(row, 3);
				cp.setRequired(required);
				// A required parameter cannot stay disabled, so it is switched to Enabled. That
				// setValueAt is not guarded by ignoreEvents, so it comes back through cellEdited
				// as a state edit and spreads Enabled to the row's dependees.
				if (required && "Disabled".equals(parameterTableModel.getValueAt(row, 2))) {
					parameterTableModel.setValueAt("Enabled", row, 2);
				}
			} break;
			case 4:
				cp.setInput((Boolean) parameterTableModel.getValueAt(row, 4));
				parameterTableRowChanged();
				break;
		}
	}

	private void addParameterAction() {
		ConcreteParameter cp = new ConcreteParameter();
		// A fresh random ID, because dependencies are tracked by ID while the dialog is open and a
		// new parameter has none from the module.
		cp.setID(UUID.randomUUID().toString());
		Set<String> names = new HashSet<String>();
		for (int j = 0; j < parameterTableModel.getRowCount(); j++) {
			names.add((String) parameterTableModel.getValueAt(j, 0));
		}
		// Takes the lowest free number; e.g. with 'New parameter 1' and 'New parameter 3' present,
		// the new one is 'New parameter 2'.
		int i = 1;
		while (names.contains("New parameter " + i)) {
			i++;
		}
		cp.setName("New parameter " + i);
		cp.setParameterType("File");
		cp.setModule(module);
		cp.setEnabled(true);
		cp.setInput(true);
		// Inserts just below the selected row. With no selection getSelectedRow is -1, giving 0,
		// which is replaced by the row count so the row is appended at the end.
		int row = parameterTable.getSelectedRow() + 1;
		if (row == 0) {
			row = parameterTableModel.getRowCount();
		}
		parameterTableModel.insertRow(row, new Object[] { cp.getName(), cp.getParameterType(), stateOf(cp),
			cp.isRequired(), cp.isInput(), cp, null });
		parameterTable.setRowSelectionInterval(row, row);
	}

	private void removeParameterAction() {
		int[] rows = parameterTable.getSelectedRows();
		if (rows.length == 0) {
			return;
		}
		// Walks the selected rows from last to first so earlier indices stay valid while rows are
		// removed.
		for (int k = rows.length - 1; k >= 0; k--) {
			ConcreteParameter orig = (ConcreteParameter) parameterTableModel.getValueAt(rows[k], 6);
			if (orig != null) {
				toBeDeleted.add(orig);
			}
			parameterTableModel.removeRow(rows[k]);
		}
		int count = parameterTableModel.getRowCount();
		if (count > 0) {
			// Selects the row now at the first removed position, or the last row if that position
			// is past the end; e.g. removing rows 3 and 4 of 5 leaves 3 rows and selects row 2.
			int sel = Math.min(rows[0], count - 1);
			parameterTable.getSelectionModel().setSelectionInterval(sel, sel);
		}
	}

	/**
	 * Called when the selected row changes: refills the details and tells the sub-tabs.
	 */
	public void parameterTableRowChanged() {
		int row = parameterTable.getSelectedRow();
		currParam = null;
		// Details are shown only for a single selected row. With several rows selected cp is null,
		// so the tabs are disabled while Remove stays enabled.
		ConcreteParameter cp = (row == -1 || parameterTable.getSelectedRowCount() > 1) ? null : rowParameter(row);
		removeParameterButton.setEnabled(row != -1);
		detailTabs.setEnabled(cp != null);
		descriptionTextArea.setEnabled(cp != null);
		descriptionTextArea.setText(cp == null || cp.getDescription() == null ? "" : cp.getDescription());
		prefixField.setEnabled(cp != null);
		prefixField.setText(cp == null || cp.getCLPrefix() == null ? "" : cp.getCLPrefix());
		cardinalityField.setEnabled(cp != null);
		cardinalityField.setText(cp == null ? "" : String.valueOf(cp.getCardinality()));
		// The enumeration field appears only for Enumerated parameters and is filled with the
		// values joined by ', ', the form splitEnumerations reads back.
		boolean enumerated = cp != null && "Enumerated".equals(cp.getParameterType());
		enumerationsLabel.setVisible(enumerated);
		enumerationsField.setVisible(enumerated);
		if (enumerated) {
			StringBuilder sb = new StringBuilder();
			String[] values = cp.getEnumerations();
			for (int i = 0; values != null && i < values.length; i++) {
				sb.append(i > 0 ? ", " : "").append(values[i]);
			}
			enumerationsField.setText(sb.toString());
		}
		// File types apply only to File parameters; for other types the file types panel gets
		// null.
		boolean file = cp != null && "File".equals(cp.getParameterType());
		fileTypesScrollPane.setVisible(file);
		fileTypesPanel.setSelectedParameter(file ? cp : null);
		for (ParameterPanel pp : parameterPanels) {
			if (pp == wsPanel) {
				// The web service panel is given the parameter only for outputs and only when the
				// module has a web service; it still gets parameterTableRowChanged on every
				// selection.
				if (cp != null && !cp.isInput()) {
					WebServiceUI ws = (WebServiceUI) ((WebServiceModule) module).getWebService();
					if (ws != null) {
						wsPanel.setParameter(cp, ws.getInterfaceName(), ws.getOperationName());
					}
				}
			}
			pp.parameterTableRowChanged(cp);
		}
		// Set last, once every field shows cp, so the key listeners write to the row now on
		// display.
		currParam = cp;
		revalidate();
		repaint();
	}

	/**
	 * Puts a combo box editor on the type and state columns, for the row under the mouse.
	 */
	public void parameterTableMouseMoved(int row, int column) {
		// Builds a fresh combo for the column under the mouse; a row below zero means no row, and
		// is ignored. The editor is set on the whole column, so it is rebuilt as the mouse moves
		// from row to row. The state choices leave out Disabled when that row's parameter is
		// required, matching the rule cellEdited applies to the Required column.
		if (row < 0) {
			return;
		}
		JComboBox combo = null;
		if (column == 1) {
			combo = new JComboBox(new String[] { "File", "Directory", "Number", "String", "Enumerated" });
		} else if (column == 2) {
			combo = new JComboBox();
			combo.addItem("Enabled");
			if (!rowParameter(row).isRequired()) {
				combo.addItem("Disabled");
			}
			combo.addItem("Exported");
		}
		if (combo != null) {
			parameterTable.getColumnModel().getColumn(column).setCellEditor(new DefaultCellEditor(combo));
		}
	}

	public JTable getParameterTable() {
		return parameterTable;
	}

	public List<ConcreteParameter> getParameters() {
		// Working copies in row order; a rename scans this list for name references.
		List<ConcreteParameter> all = new LinkedList<ConcreteParameter>();
		for (int i = 0; i < parameterTableModel.getRowCount(); i++) {
			all.add(rowParameter(i));
		}
		return all;
	}

	@Override
	public boolean preOkEditAction() {
		// Commits the cell being edited so its value is included in the check.
		if (parameterTable.isEditing()) {
			parameterTable.getCellEditor().stopCellEditing();
		}
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < parameterTableModel.getRowCount(); i++) {
			names.add((String) parameterTableModel.getValueAt(i, 0));
		}
		// Duplicate names collapse in the set; e.g. names a, b, a give a set of 2 for 3 rows, and
		// OK is refused.
		if (names.size() != parameterTableModel.getRowCount()) {
			JOptionPane.showMessageDialog(this, "The names of your parameters must all be unique.",
				"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	@Override
	public void okEditAction() {
		if (parameterTable.isEditing()) {
			parameterTable.getCellEditor().stopCellEditing();
		}
		// Removes the originals first; each remaining row is then either written into its original
		// or added.
		for (ConcreteParameter cp : toBeDeleted) {
			module.removeParameter(cp);
		}
		for (int i = 0; i < parameterTableModel.getRowCount(); i++) {
			ConcreteParameter copy = rowParameter(i);
			ConcreteParameter orig = (ConcreteParameter) parameterTableModel.getValueAt(i, 6);
			copy.setName((String) parameterTableModel.getValueAt(i, 0));
			copy.setParameterType((String) parameterTableModel.getValueAt(i, 1));
			copy.setRequired((Boolean) parameterTableModel.getValueAt(i, 3));
			copy.setInput((Boolean) parameterTableModel.getValueAt(i, 4));
			// The row index becomes the stored order, so the module keeps the order the table
			// shows.
			copy.setOrder(i);
			String state = (String) parameterTableModel.getValueAt(i, 2);
			// Existing parameters keep their original object, which receives every edited field,
			// so anything that already refers to it stays attached. A new parameter is added as
			// the working copy itself.
			ConcreteParameter target = orig == null ? copy : orig;
			if (orig == null) {
				module.addParameter(copy);
			} else {
				orig.setName(copy.getName());
				orig.setParameterType(copy.getParameterType());
				orig.setRequired(copy.isRequired());
				orig.setInput(copy.isInput());
				orig.setOrder(copy.getOrder());
				orig.setDescription(copy.getDescription());
				orig.setCLPrefix(copy.getCLPrefix());
				orig.setEnumerations(copy.getEnumerations());
				orig.setFileTypes(copy.getFileTypes());
				// These are still IDs at this point; the loop after the rows turns them into
				// names.
				orig.setDependees(copy.getDependees());
				orig.setDependents(copy.getDependents());
				orig.setTransformations(copy.getTransformations());
				orig.setTransformationBase(copy.getTransformationBase());
				orig.setTransformedParameterIncluded(copy.isTransformedParameterIncluded());
				orig.setCardinalityBase(copy.getCardinalityBase());
				orig.setCardinality(copy.getCardinality());
			}
			// Exporting also enables the parameter. export is called only when it is not exported
			// yet, and removeExport only when it is.
			if (state.equals("Exported")) {
				target.setEnabled(true);
				if (!target.isExported()) {
					target.export();
				}
			} else {
				target.setEnabled(state.equals("Enabled"));
				if (target.isExported()) {
					target.removeExport();
				}
				// A disabled parameter loses all its connections. The loop runs over a snapshot,
				// so removeConnection can change the connection list without disturbing the
				// iteration.
				if (!target.isEnabled()) {
					for (Parameter c : new ArrayList<Parameter>(target.getConnections())) {
						target.removeConnection(c);
					}
				}
			}
		}
		// Dependencies were edited as IDs; store them as names of parameters that still exist.
		Map<String, ConcreteParameter> byId = new HashMap<String, ConcreteParameter>();
		// Built after the deletions, so IDs of removed parameters have no entry and drop out of
		// every list; e.g. dependees [id1, id2] with id2's parameter removed become just the name
		// of id1's parameter.
		for (Parameter p : module.getParameters()) {
			if (p instanceof ConcreteParameter) {
				byId.put(p.getID(), (ConcreteParameter) p);
			}
		}
		for (ConcreteParameter cp : byId.values()) {
			// Metadata parameters were never converted to IDs, so they are left as they are.
			if (cp.isMetadata()) {
				continue;
			}
			List<String> dependees = new ArrayList<String>();
			for (String id : cp.getDependees()) {
				if (byId.containsKey(id)) {
					dependees.add(byId.get(id).getName());
				}
			}
			List<String> dependents = new ArrayList<String>();
			for (String id : cp.getDependents()) {
				if (byId.containsKey(id)) {
					dependents.add(byId.get(id).getName());
				}
			}
			cp.setDependees(dependees);
			cp.setDependents(dependents);
		}
	}

	@Override
	public void cancelEditAction() {
	}

	@Override
	public void tabActivated() {
	}
}
