/*
 * Builds a Swing panel for editing the input parameters of one TransformerModule: a table with add
 * and remove buttons, a description area and an acceptable-file-types panel for File parameters.
 * Each row keeps the edited working parameter and, for rows loaded from the module, the original
 * one. All edits in the table, the type combo and the description area land on the working
 * parameters only. A table-model listener keeps names, types and enabled states consistent across
 * rows, using ignoreEvents to stop its own writes from re-entering it. preOkEditAction checks that
 * names are unique; okEditAction then removes deleted parameters, adds new ones, copies every
 * working parameter's fields onto its original and turns dependency IDs back into names.
 */
package ui.gui.panels;

import data.URL;
import data.Variable;
import data.module.TransformerModule;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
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
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.EditModuleDialog;
import ui.gui.javazui.ImageManager;
import ui.gui.listeners.ModuleParamTableListener;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.table.ParameterTableModel;
import ui.gui.workflow.WorkflowGUI;

import util.ModuleUtils;

/**
 * A panel that holds tools that control parameters.
 *
 */
public class EditTransformerParametersPanel extends JPanel implements ModuleEditor {

	/**
	 * Copy of the module's input list as it was when the panel was filled in populateData.
	 */
	private List<Parameter> initialParameters;

	/**
	 * The module whose inputs are shown; okEditAction is the only method here that adds, removes
	 * or rewrites its parameters.
	 */
	private TransformerModule module;
	private ConcreteParameter currParam;
	/**
	 * Original parameters whose rows were removed; they are taken off the module only when
	 * okEditAction runs, so rows added in this session never enter this list.
	 */
	private List<ConcreteParameter> toBeDeleted;
	/**
	 * Must be an EditModuleDialog by the time preOkEditAction runs, which casts it to switch tabs.
	 */
	private JDialog ownerDialog;

	/**
	 * Set while the table listener writes a state into another row, so that write does not trigger
	 * the listener's own propagation again.
	 */
	private boolean ignoreEvents;

	private SpringLayout layout;

	/**
	 * Initialize the EditTransformerParametersPanel
	 *
	 * @param parent the owning dialog
	 * @param m the transformer module whose parameters are edited
	 */
	public EditTransformerParametersPanel(JDialog parent, TransformerModule m) {
		ownerDialog = parent;
		module = m;
		toBeDeleted = new LinkedList<ConcreteParameter>();
		// Order matters: components must exist before the layout places them and listeners attach
		// to them, and rows are added last, after the listener is in place.
		initComponents();
		initLayout();
		initListeners();
		populateData();
	}

	// ===== GUI Initialization =====

	private void initComponents() {
		// Replaced by a new SpringLayout in initLayout, which is the one the panel actually uses.
		this.layout = new SpringLayout();

		List<Integer> disabledColumns = new LinkedList<Integer>();
		// Column index 4 is passed as the only entry of the model's disabled-column list.
		disabledColumns.add(4);
		this.parameterTableModel = new ParameterTableModel(disabledColumns);
		this.parameterTable = new JTable(parameterTableModel);
		this.parameterTable.getColumnModel().getColumn(0).setMaxWidth(Short.MAX_VALUE);
		this.parameterTable.getColumnModel().getColumn(0).setPreferredWidth(300);
		this.parameterTable.getColumnModel().getColumn(1).setMaxWidth(100);

		this.parameterTableScrollPane = new JScrollPane(this.parameterTable);
		this.parameterTableScrollPane.setPreferredSize(new Dimension(300, 100));
		this.parameterTableScrollPane.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

		this.removeParameterButton = ComponentFactory.button("Remove");
		// Stays disabled until parameterTableRowChanged sees a selected row.
		this.removeParameterButton.setEnabled(false);
		this.removeParameterButton.setIcon(new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/remove.png")));
		Dimension prefSize = this.removeParameterButton.getPreferredSize();
		// Widens the button past its natural size by 20 pixels on Windows and 10 elsewhere; for a
		// natural width of 70 that gives 90 or 80.
		if(Constants.isWindows)
			this.removeParameterButton.setPreferredSize(new Dimension(prefSize.width + 20, prefSize.height));
		else
			this.removeParameterButton.setPreferredSize(new Dimension(prefSize.width + 10, prefSize.height));
		this.addParameterButton = ComponentFactory.button("Add");
		// The add button first takes the remove button's explicit size and then grows 10 more
		// pixels, so with the example above it ends at 100 on Windows; the icon set afterwards no
		// longer changes that explicit size.
		this.addParameterButton.setPreferredSize(this.removeParameterButton.getPreferredSize());
		this.addParameterButton.setIcon(new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/add.png")));
		prefSize = this.addParameterButton.getPreferredSize();
		this.addParameterButton.setPreferredSize(new Dimension(prefSize.width + 10, prefSize.height));


		this.middleSeparator = new JSeparator();
		this.middleSeparator.setPreferredSize(new Dimension(300, 10));
		this.middleSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));

		this.descriptionLabel = ComponentFactory.label("Description:");
		this.descriptionTextArea = ComponentFactory.textarea();
		this.descriptionTextArea.setLineWrap(true);
		this.descriptionTextArea.setWrapStyleWord(true);
		this.descriptionScrollPane =  new JScrollPane(this.descriptionTextArea);
		this.descriptionScrollPane.setPreferredSize(new Dimension(100, 75));
		this.descriptionScrollPane.setMaximumSize(this.descriptionScrollPane.getPreferredSize());

		// Shows and edits the acceptable file types of whichever File parameter displayComponents
		// hands it.
		this.fileTypesPanel = new AcceptableFileTypesPanel(this.ownerDialog);
		this.fileTypesScrollPane = new JScrollPane(this.fileTypesPanel);
		this.fileTypesScrollPane.setPreferredSize(new Dimension(175, 100));
		this.fileTypesScrollPane.setBorder(BorderFactory.createTitledBorder("Acceptable file types"));
		this.fileTypesScrollPane.setBackground(getBackground());
	}

	private void initLayout() {
		// Main layout
		this.layout = new SpringLayout();
		this.setLayout(this.layout);

		this.add(this.parameterTableScrollPane);
		// The east edge is tied to the panel's east edge minus the margin, so the table stretches
		// with the panel's width.
		this.layout.getConstraints(this.parameterTableScrollPane).setConstraint(this.east,
			Spring.sum(Spring.constant(-this.panelMargin), this.layout.getConstraint(this.east, this)));
		this.layout.putConstraint(this.west, this.parameterTableScrollPane, this.panelMargin, this.west, this);
		this.layout.putConstraint(this.north, this.parameterTableScrollPane, this.panelMargin, this.north, this);

		this.add(this.addParameterButton);
		this.layout.putConstraint(this.east, this.addParameterButton, 0, this.east, this.parameterTableScrollPane);
		this.layout.putConstraint(this.north, this.addParameterButton, this.vDist, this.south, this.parameterTableScrollPane);

		this.add(this.removeParameterButton);
		// Buttons are right-aligned under the table: add sits flush with the table's east edge and
		// remove sits dist pixels to its left.
		this.layout.putConstraint(this.east, this.removeParameterButton, -(this.dist), this.west, this.addParameterButton);
		this.layout.putConstraint(this.north, this.removeParameterButton, this.vDist, this.south, this.parameterTableScrollPane);

		this.add(this.middleSeparator);
		this.layout.getConstraints(this.middleSeparator).setConstraint(this.east,
			Spring.sum(Spring.constant(-this.panelMargin), this.layout.getConstraint(this.east, this)));
		this.layout.putConstraint(this.west, this.middleSeparator, this.panelMargin, this.west, this);
		this.layout.putConstraint(this.north, this.middleSeparator, this.vDist, this.south, this.addParameterButton);

		this.add(this.descriptionLabel);
		this.layout.putConstraint(this.west, this.descriptionLabel, this.panelMargin, this.west, this);
		this.layout.putConstraint(this.north, this.descriptionLabel, this.vDist, this.south, this.middleSeparator);
		this.add(this.descriptionScrollPane);
		this.layout.getConstraints(this.descriptionScrollPane).setConstraint(this.east,
			Spring.sum(Spring.constant(-this.panelMargin), this.layout.getConstraint(this.east, this)));
		this.layout.putConstraint(this.west, this.descriptionScrollPane, dist, this.east, this.descriptionLabel);
		this.layout.putConstraint(this.north, this.descriptionScrollPane, this.vDist, this.south, this.middleSeparator);

		this.add(this.fileTypesScrollPane);
		this.layout.getConstraints(this.fileTypesScrollPane).setConstraint(this.east,
			Spring.sum(Spring.constant(-dist), this.layout.getConstraint(this.west, removeParameterButton)));
		this.layout.putConstraint(this.west, this.fileTypesScrollPane, this.panelMargin, this.west, this);
		// Its south edge is pinned vDist above the panel bottom, so this pane takes up whatever
		// height is left below the description.
		this.layout.getConstraints(this.fileTypesScrollPane).setConstraint(this.south,
			Spring.sum(Spring.constant(-this.vDist), this.layout.getConstraint(this.south, this)));
		this.layout.putConstraint(this.north, this.fileTypesScrollPane, this.vDist, this.south, this.descriptionScrollPane);

		// No row is selected yet, so this hides the description and file-type components until a
		// row is chosen.
		this.displayComponents(null);

		this.validate();

	}

	private void initListeners() {
		// Listener
		ModuleParamTableListener listener = new ModuleParamTableListener(this.parameterTable, this.parameterTableModel, this);
		// The same listener object receives the table's selection, click and mouse-motion events.
		this.parameterTable.getSelectionModel().addListSelectionListener(listener);
		this.parameterTable.addMouseListener(listener);
		this.parameterTable.addMouseMotionListener(listener);

		this.parameterTableModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(final TableModelEvent e) {
				// Skips the events fired by this handler's own writes into dependent or dependee
				// rows.
				if(EditTransformerParametersPanel.this.ignoreEvents)
					return;
				// Only deal with updates
				if(e.getType() != TableModelEvent.UPDATE)
					return;
				int row = e.getFirstRow();
				// -1 is TableModelEvent.HEADER_ROW, used for structure changes rather than a
				// single edited row.
				if(row == -1)
					return;

				// Get the values in their current, potentially edited form
				final ConcreteParameter cp = (ConcreteParameter)EditTransformerParametersPanel.this.parameterTableModel.getValueAt(row, 5);
				// The name is captured before the column-0 value is written, so a rename can still
				// find references to the old name.
				final String oldname = cp.getName();
				cp.setName((String)EditTransformerParametersPanel.this.parameterTableModel.getValueAt(row, 0));
				cp.setInput(true);
				// Runs with the type stored before this edit; a type change refreshes the view
				// again in the column-1 branch.
				EditTransformerParametersPanel.this.displayComponents(cp.getParameterType());

				String paramType = (String)EditTransformerParametersPanel.this.parameterTableModel.getValueAt(row, 1);
				final String paramState = (String)EditTransformerParametersPanel.this.parameterTableModel.getValueAt(row, 2);
				switch (e.getColumn()) {
					case 0: // Name changed
						String newname = (String)EditTransformerParametersPanel.this.parameterTableModel.getValueAt(row, 0);
						cp.setName(newname);
						List<ConcreteParameter> allParas = getParameters();
						// Every working parameter whose cardinality base is the old name follows
						// the rename; renaming "count" to "n" turns a base of "count" into "n".
						for(ConcreteParameter c: allParas) {
							if(c.getCardinalityBase().equals(oldname)) {
								c.setCardinalityBase(newname);
							}
						}
						break;
					case 1: // Datatype changed
						EditTransformerParametersPanel.this.displayComponents(paramType);
						int selectedRow = EditTransformerParametersPanel.this.parameterTable.getEditingRow();
						// Leaves the values and the stored type untouched when the table reports
						// no cell being edited.
						if (selectedRow == -1)
							return;
						List<Variable> values = cp.getValues();
						if (values != null) {
							for (Variable val : values) {
								String value = val.getInterpretedValue();
								URL url = URL.makeURL(value);
								if (url == null) {
									if (paramType.startsWith("File") || paramType.startsWith("Directory"))
										val.setValue("pipeline://localhost/" + value);
								} else {
									// A value that is a URL is cut back to its path when the type
									// becomes String or Number; other combinations keep the value
									// unchanged.
									if (paramType.startsWith("String") || paramType.startsWith("Number")) {
										val.setValue(url.getPath());
									}
								}
							}
							cp.setValues(values);
						}
						cp.setParameterType(paramType);
						break;
					case 2: // State changed
						// Disabling goes downward to the parameters that depend on this one;
						// enabling or exporting goes upward to the ones it depends on, matched by
						// ID since the working copies hold IDs.
						if(paramState.equals("Disabled")){
							// update all dependents to disabled too
							List<String> deps = cp.getDependents();
							for(String paramId: deps){
								// Find table row for this param
								for (int i = 0; i < EditTransformerParametersPanel.this.parameterTableModel.getRowCount(); i++) {
									ConcreteParameter dp = (ConcreteParameter)(EditTransformerParametersPanel.this.parameterTableModel.getValueAt(i, 5));
									if(dp.getID().equals(paramId)){
										// The flag brackets only the single write, and events are
										// ignored during it, so propagation goes one level deep
										// only.
										EditTransformerParametersPanel.this.ignoreEvents = true;
										EditTransformerParametersPanel.this.parameterTableModel.setValueAt(paramState, i, 2);
										EditTransformerParametersPanel.this.ignoreEvents = false;
										break;
									}
								}
							}
						} else{
							// update all dependees to this state too
							List<String> deps = cp.getDependees();
							for(String paramId: deps){
								// Find table row for this param
								for (int i = 0; i < EditTransformerParametersPanel.this.parameterTableModel.getRowCount(); i++) {
									ConcreteParameter dp = (ConcreteParameter)(EditTransformerParametersPanel.this.parameterTableModel.getValueAt(i, 5));
									if(dp.getID().equals(paramId)){
										// Don't want to overwrite a dependee whose
										// state has been changed away from disabled
										String state = (String)(EditTransformerParametersPanel.this.parameterTableModel.getValueAt(i, 2));
										// A dependee is raised only from Disabled, or from Enabled
										// when the new state is Exported; an Exported dependee is
										// never lowered, and an Enabled one stays Enabled when
										// this row becomes Enabled.
										if(state.equals("Disabled") || (state.equals("Enabled") && paramState.equals("Exported"))){
											EditTransformerParametersPanel.this.ignoreEvents = true;
											EditTransformerParametersPanel.this.parameterTableModel.setValueAt(paramState, i, 2);
											EditTransformerParametersPanel.this.ignoreEvents = false;
										}
										break;
									}
								}
							}
						}
						break;
					case 3: // isRequired Changed

						Boolean isRequired = (Boolean)(EditTransformerParametersPanel.this.parameterTableModel.getValueAt(row, 3));
						cp.setRequired(isRequired);
						String state = (String)(EditTransformerParametersPanel.this.parameterTableModel.getValueAt(row, 2));
						// A required parameter cannot stay Disabled; this write is not wrapped in
						// ignoreEvents, so if the model reports it, it passes through the column-2
						// branch and may enable dependees.
						if(state.equals("Disabled"))
							EditTransformerParametersPanel.this.parameterTableModel.setValueAt("Enabled", row, 2);
						break;
				}
			}
		});

		// Add button listeners
		this.addParameterButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				addParameterAction();
			}
		});

		this.removeParameterButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				removeParameterAction();
			}
		});

		this.descriptionTextArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(final KeyEvent e) {
				// Saves the text on every key release into the selected row's working parameter,
				// so no separate commit step is needed for descriptions.
				int selectedRow = EditTransformerParametersPanel.this.parameterTable.getSelectedRow();
				ConcreteParameter cp = (ConcreteParameter)(EditTransformerParametersPanel.this.parameterTableModel.getValueAt(selectedRow, 5));
				cp.setDescription(EditTransformerParametersPanel.this.descriptionTextArea.getText());
			}
		});
	}

	private void populateData() {

		// Only the module's inputs are loaded, so okEditAction later converts dependencies only
		// for input parameters.
		List<Parameter> allInputs = this.module.getInputs();

		this.initialParameters = new LinkedList<Parameter>();
		this.initialParameters.addAll(allInputs);

		// Add the inputs first
		for(Parameter p: allInputs){
			int i = allInputs.indexOf(p);
			ConcreteParameter cp = (ConcreteParameter)p;

			// Need to reconcile the rows with what is displayed in the GUI
			ConcreteParameter clone = ModuleUtils.cloneConcreteParameter(cp);
			// Change the clone's dependee value to be the ID's rather than the names
			// since it will be the IDs we'll want when we update the module (we'll be
			// switching back to names then)
			List<String> dependeeIDs = clone.getDependeesByID();
			List<String> dependentIDs = clone.getDependentsByID();
			// Replacing names with IDs on the clone keeps dependency links valid while rows are
			// renamed; okEditAction maps the IDs back to names.
			clone.setDependees(dependeeIDs);
			clone.setDependents(dependentIDs);

			// Exported takes precedence over Enabled, so an exported and enabled parameter shows
			// as "Exported".
			String state = (cp.isExported() ? "Exported" : (cp.isEnabled() ? "Enabled" : "Disabled"));
			this.parameterTableModel.addRow(new Object[]{cp.getName(), cp.getParameterType(), state,
				cp.isRequired(), clone, cp});
		}
	}

	private void addParameterAction() {

		ConcreteParameter cp = new ConcreteParameter();
		// A fresh random ID lets dependency lists and okEditAction's ID map tell this parameter
		// apart from every other one.
		cp.setID(UUID.randomUUID().toString());
		boolean name_found = true;

		String new_name;

		int i = 0;
		// Tries "New parameter 1", "New parameter 2" and so on; name_found stays true only if no
		// row has the candidate, so with rows "New parameter 1" and "New parameter 3" the result
		// is "New parameter 2".
		do {
			name_found = true;
			new_name = "New parameter " + (i++ + 1);
			for (int j = 0; j < this.parameterTable.getRowCount(); j++) {
				if (((String)this.parameterTable.getValueAt(j, 0)).equals(new_name))
					name_found = false;
			}
		} while (!name_found);

		cp.setName(new_name);
		cp.setModule(this.module);
		cp.setEnabled(true);
		cp.setInput(true);

		String state = cp.isExported() ? "Exported" : cp.isEnabled() ? "Enabled" : "Disabled";

		// Insert this after the currently selected row if there is one
		int selectedRow = this.parameterTable.getSelectedRow();
		// The new row carries the parameter itself as its working copy and null as its original,
		// which okEditAction reads as a parameter to add.
		if(selectedRow != -1) {
			this.parameterTableModel.insertRow(selectedRow+1,new Object[] {cp.getName(), cp.getParameterType(),
				state, cp.isRequired(), cp, null});
			this.parameterTable.setRowSelectionInterval(selectedRow+1,selectedRow+1);
		} else {
			this.parameterTableModel.addRow(new Object[] {cp.getName(), cp.getParameterType(),
				state, cp.isRequired(), cp, null});
			int lastRow = this.parameterTableModel.getRowCount()-1;
			this.parameterTable.setRowSelectionInterval(lastRow,lastRow);
		}

	}

	private void removeParameterAction(){

		int selectedRow = this.parameterTable.getSelectedRow();
		if(selectedRow == -1)
			return;
		// Delete all selected rows
		if(this.parameterTable.getSelectedRowCount() > 1) {
			// Get the rows and sort them, in reverse order
			List<Integer> selectedRows = new LinkedList<Integer>();
			for(int row: this.parameterTable.getSelectedRows()) {
				selectedRows.add(row);
			}
			// Removing from the highest index down keeps lower indices valid; a selection of rows
			// 1, 3 and 4 is removed as 4, 3, 1.
			Collections.sort(selectedRows);
			Collections.reverse(selectedRows);

			// Remove the rows in reverse order so that indices still hold true
			for(int row:selectedRows) {
				removeParameter(row);
			}
		} else {
			removeParameter(selectedRow);
		}

		ListSelectionModel selectionModel = this.parameterTable.getSelectionModel();
		int rowCount = this.parameterTableModel.getRowCount();
		// selectedRow is the lowest selected index, so the selection returns to that position or
		// to the last row if it fell off the end; deleting row 4 of 5 leaves 4 rows and selects
		// row 3.
		if(selectedRow >= rowCount) {
			selectionModel.setSelectionInterval(rowCount-1, rowCount-1);
		} else {
			selectionModel.setSelectionInterval(selectedRow, selectedRow);
		}

	}

	/**
	 * Rows that came from the module are queued in toBeDeleted so okEditAction can remove them;
	 * rows added in this session are simply dropped.
	 */
	private void removeParameter(int row) {
		// If this parameter was original, then add it here so we can notify the
		// module to delete the parameter later
		if(this.parameterTableModel.getValueAt(row, 6) != null) {
			ConcreteParameter param = (ConcreteParameter)this.parameterTableModel.getValueAt(row, 6);
			this.toBeDeleted.add(param);
		}
		this.parameterTableModel.removeRow(row);
	}

	// ===== Listener Event Actions =====

	// Getters
	public JTable getParameterTable() {
		return this.parameterTable;
	}

	public AbstractTableModel getParameterTableModel(){
		return this.parameterTableModel;
	}

	// Event Actions
	public void parameterTableMouseMoved(final int row, final int column) {

		// If a combo-box column, display the combo-box
		switch (column) {
			// One editor serves the whole column, so it is rebuilt for whichever row the mouse is
			// over; the type choices are File, Directory, Number and String.
			case 1: {
				final ConcreteParameter cp = (ConcreteParameter)this.parameterTableModel.getValueAt(row, 5);
				final JComboBox combo = new JComboBox();
				combo.addItem("File");
				combo.addItem("Directory");
				combo.addItem("Number");
				combo.addItem("String");
				TableColumnModel model = this.parameterTable.getColumnModel();
				model.getColumn(column).setCellEditor(new DefaultCellEditor(combo));
			} break;
			// The state editor is rebuilt per hovered row so its options fit that row's parameter.
			case 2: {
				final ConcreteParameter cp = (ConcreteParameter)this.parameterTableModel.getValueAt(row, 5);
				final JComboBox combo = new JComboBox();
				combo.addItem("Enabled");
				// Required parameters are never offered "Disabled", which matches the column-3
				// branch that re-enables them.
				if (!cp.isRequired())
					combo.addItem("Disabled");
				combo.addItem("Exported");
				TableColumnModel model = this.parameterTable.getColumnModel();
				model.getColumn(column).setCellEditor(new DefaultCellEditor(combo));
			} break;
		}
	}

	/**
	 * The description appears for any non-null type and the file-types pane only for "File"; a
	 * null type or a multi-row selection hides all of them.
	 */
	private void displayComponents(String pType) {
		// Hide the parameter info if multiple parameters are selected
		if (this.parameterTable.getSelectedRowCount() > 1) {
			this.hideParameterInfo();
			return;
		}

		ConcreteParameter selectedParam = null;
		int selectedRow = this.parameterTable.getSelectedRow();
		if (selectedRow != -1)
			 selectedParam = (ConcreteParameter)this.parameterTableModel.getValueAt(selectedRow, 5);

		if (pType == null) {
			this.hideParameterInfo();
		} else {

			this.descriptionLabel.setVisible(true);
			this.descriptionScrollPane.setVisible(true);

			// The file-types panel is pointed at the selected row's working parameter, so edits
			// there change that copy.
			if (pType.equals("File")) {
				this.fileTypesScrollPane.setVisible(true);
				this.fileTypesPanel.setSelectedParameter(selectedParam);
			}
			else if (pType.equals("Number") || pType.equals("String") || pType.equals("Directory")) {
				this.fileTypesScrollPane.setVisible(false);
			}
			else if (pType.equals("Enumerated")) {
				this.fileTypesScrollPane.setVisible(false);
			}
		}
	}

	private void hideParameterInfo() {
		this.descriptionLabel.setVisible(false);
		this.descriptionScrollPane.setVisible(false);
		this.fileTypesScrollPane.setVisible(false);
	}

	/**
	 * Refreshes the detail components and the remove button for the newly selected row and loads
	 * its description; currParam stays null while the view is updated and holds the working
	 * parameter afterwards.
	 */
	public void parameterTableRowChanged() {
		int selectedRow = this.parameterTable.getSelectedRow();
		if (selectedRow == -1){
			this.currParam = null;
			this.displayComponents(null);
			this.removeParameterButton.setEnabled(false);
		}
		else {
			this.currParam = null;
			ConcreteParameter cp = (ConcreteParameter)this.parameterTableModel.getValueAt(selectedRow, 5);
			this.displayComponents(cp.getParameterType());
			this.removeParameterButton.setEnabled(true);
			this.descriptionTextArea.setText(cp.getDescription());
			if (cp.getParameterType().equals("File"))
				this.fileTypesPanel.setSelectedParameter(cp);
			this.currParam = cp;
		}
	}

	/**
	 * Switches the owner dialog to tab index 1, then rejects the OK action if two rows share a
	 * name; rows "a", "b", "a" give 3 rows but 2 distinct names, so an error dialog is shown and
	 * false is returned.
	 */
	@Override
	public boolean preOkEditAction(){

		((EditModuleDialog)this.ownerDialog).setActiveTab(1);

		// Check parameter names for uniqueness
		int numParams = this.parameterTableModel.getRowCount();
		Set<String> parameterNames = new HashSet<String>();
		for(int i = 0; i < numParams; i++){
			String name = (String)this.parameterTable.getValueAt(i, 0);
			parameterNames.add(name);
		}
		if(numParams != parameterNames.size()){
			JOptionPane.showMessageDialog(this, "The names of your parameters must all be unique.",
				"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * Returns the working parameters in table order; the column-0 rename branch uses this list to
	 * update cardinality bases.
	 */
	public List<ConcreteParameter> getParameters() {
		List<ConcreteParameter> allParams = new LinkedList<ConcreteParameter>();
		int numParams = this.parameterTable.getRowCount();
		for(int i = 0; i < numParams; i++){
			allParams.add((ConcreteParameter) this.parameterTableModel.getValueAt(i, 5));
		}
		return allParams;
	}

	public List<String> getOutputParameterNames() {
		List<String> allParams = new LinkedList<String>();
		int numParams = this.parameterTable.getRowCount();
		for(int i = 0; i < numParams; i++){
			// Collects the column-0 names of rows whose column-4 value is false.
			if (!((Boolean) this.parameterTableModel.getValueAt(i, 4))) {
				allParams.add((String) this.parameterTableModel.getValueAt(i, 0));
			}
		}
		return allParams;
	}

	/**
	 * Commits the table into the module: queued deletions are removed first, then each row's
	 * working copy is finished and either added as new or copied onto its original, and finally
	 * dependency IDs become names.
	 */
	@Override
	public void okEditAction(){

		// Stop editing if we are so that any values get committed
		if(this.parameterTable.isEditing())
			this.parameterTable.getCellEditor().stopCellEditing();

		// Stopping the editor first pushes an unfinished cell edit into the model so the loop
		// below reads it.
		TransformerModule transformerModule = this.module;

		// Remove all of our deleted module parameters
		for(ConcreteParameter cp: this.toBeDeleted) {
			transformerModule.removeParameter(cp);
		}

		int numParams = this.parameterTableModel.getRowCount();
		for(int i = 0; i < numParams; i++){
			ConcreteParameter copy = (ConcreteParameter)(this.parameterTableModel.getValueAt(i, 5));
			copy.setName((String)(this.parameterTableModel.getValueAt(i, 0)));
			// Each row's order becomes its table index, so rows moved by insertion keep their
			// on-screen order.
			copy.setOrder(i);
			copy.setRequired((Boolean)(this.parameterTableModel.getValueAt(i, 3)));
			copy.setInput(true);

			String state = (String)this.parameterTableModel.getValueAt(i, 2);
			ConcreteParameter orig = (ConcreteParameter)parameterTableModel.getValueAt(i, 6);
			// If this is a new parameter, add it here
			if(orig == null) {
				transformerModule.addParameter(copy);
			}

			// "Exported" means exported and enabled; any other state only sets enabled, true for
			// "Enabled" and false for "Disabled".
			if (state.equals("Exported")){
				if(!copy.isExported())
					copy.export();
				if(!copy.isEnabled())
					copy.setEnabled(true);
			}
			else {
				copy.setEnabled(state.equals("Enabled"));
			}

			if(orig != null){
				boolean smartlineNeedsUpdate = false;
				// The file-type comparison has to happen before orig takes the copy's file types,
				// or the change could no longer be seen.
				if(!copy.getFileTypes().equals(orig.getFileTypes()))
					smartlineNeedsUpdate = true;

				orig.setTransformationBase(copy.getTransformationBase());
				orig.setCardinalityBase(copy.getCardinalityBase());
				orig.setDependees(copy.getDependees());
				orig.setDependents(copy.getDependents());
				orig.setDescription(copy.getDescription());
				orig.setEnabled(copy.isEnabled());
				orig.setExportedParameter(copy.getExport());
				if (!copy.isEnabled()) {
					// A parameter left disabled loses its export and every connection on its
					// original.
					if(orig.isExported())
						orig.removeExport();
					// If the parameter was not enabled, ensure that the module
					// has no incoming or outgoing connections for it
					for(Parameter c : orig.getConnections())
						orig.removeConnection(c);
				}
				orig.setEnumerations(copy.getEnumerations());
				orig.setFileTypes(copy.getFileTypes());
				orig.setID(copy.getID());
				orig.setInput(copy.isInput());
				orig.setName(copy.getName());
				orig.setOrder(copy.getOrder());
				orig.setParameterType(copy.getParameterType());
				orig.setCardinality(copy.getCardinality());
				orig.setRequired(copy.isRequired());
				orig.setTransformations(copy.getTransformations());
				orig.setValues(copy.getValues());
				// Looks up this module's node for the original parameter in the current workflow's
				// painter and asks the painter to refresh the smartlines attached to it.
				if (smartlineNeedsUpdate) {
					// Make sure all smartlines that utilize this parameter have
					// their set of acceptable types updated
					WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
					ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
					ModuleGUI thisModuleGUI = currMGP.getModuleGUI(this.module);
					ModuleConnectNode thisNode = thisModuleGUI.getConnectNodes().get(orig);
					currMGP.updateSmartlineModule(thisNode);
				}
			}
		}

		// Now go through to set all dependees and dependents, which should now
		// all be legitimate, existing parameters
		Map<String,ConcreteParameter> paramMap = new HashMap<String,ConcreteParameter>();
		// The map is built after all removals and additions, so IDs of parameters deleted in this
		// session have no entry.
		List<Parameter> paramList = this.module.getParameters();
		for(Parameter p:paramList){
			paramMap.put(p.getID(), (ConcreteParameter)p);
		}
		Set<String> paramKeys = paramMap.keySet();
		for(String key:paramKeys){
			ConcreteParameter cp = paramMap.get(key);
			// Only the inputs were in the table, so only their dependencies are IDs here.
			if (!cp.isInput()) {
				// Only input parameters were shown in the table, so only their dependency lists
				// hold IDs that need converting here.
				continue;
			}
			List<String> myDependees = cp.getDependees();
			for(String id: myDependees){
				ConcreteParameter dependee = paramMap.get(id);
				// Each ID is removed and replaced by the current name of its parameter, or dropped
				// if that parameter is gone; dependees [idB, idC] with C deleted become ["B"].
				cp.removeDependee(id);
				// Need to make sure this actually exists (might have been deleted)
				// before we add it
				if(dependee != null) {
					cp.addDependee(dependee.getName());
				}
			}
			List<String> myDependents = cp.getDependents();
			for(String id: myDependents){
				ConcreteParameter dependent = paramMap.get(id);
				cp.removeDependent(id);
				if(dependent != null) {
					cp.addDependent(dependent.getName());
				}
			}
		}
	}

	/**
	 * Nothing is written back here; okEditAction is the only method in this panel that changes the
	 * module or the original parameters.
	 */
	@Override
	public void cancelEditAction() {
	}

    /**
     * Hides the root pane's glass pane whenever this tab becomes active.
     */
    @Override
	public void tabActivated() {
		this.getRootPane().getGlassPane().setVisible(false);
    }

	// ===== Member Variables =====

	// Distances between components
	private final int dist = 5;
	/**
	 * Vertical gap between stacked components.
	 */
	private final int vDist = 8;
	/**
	 * Larger vertical gap.
	 */
	private final int lvDist = 10;

	// Margins
	private final int panelMargin = 15;

	// Spring positioning keys
	private final String west = SpringLayout.WEST;
	/**
	 * SpringLayout edge names kept in short fields so the constraint calls read more compactly.
	 */
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;

	// General GUI Components
	private JTable parameterTable;
	/**
	 * Each row holds the name, type, state string, required flag, working parameter and original
	 * parameter, read back through columns 0 to 6.
	 */
	private ParameterTableModel parameterTableModel;
	private JScrollPane parameterTableScrollPane;
	private JButton addParameterButton;
	private JButton removeParameterButton;
	private JSeparator middleSeparator;
	private JLabel descriptionLabel;
	private JTextArea descriptionTextArea;
	private JScrollPane descriptionScrollPane;

	/**
	 * Shown only for File parameters, inside a scroll pane with a titled border.
	 */
	private AcceptableFileTypesPanel fileTypesPanel;
	private JScrollPane fileTypesScrollPane;

	/**
	 * Fixed serialization version for this Swing component.
	 */
	static final long serialVersionUID = 1L;
}
