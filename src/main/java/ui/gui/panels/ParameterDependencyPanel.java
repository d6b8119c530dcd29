package ui.gui.panels;

import data.parameter.ConcreteParameter;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import ui.gui.ComponentFactory;

/**
 * This panel displays the dependencies of the current parameter. These
 * dependencies can be checked and unchecked by the user to determine which
 * parameters need to be enabled with the current parameter.
 */
public class ParameterDependencyPanel extends JPanel implements ParameterPanel {

	/**
	 * Constructs a new ParameterDependencyPanel with a reference to the
	 * parameter browser's parameter table (and their corresponding values)
	 * 
	 * @param cp
	 *            - The current parameter
	 * @param table
	 *            - The parameter table
	 * @param model
	 *            - The parameter table's model
	 */
	public ParameterDependencyPanel(ConcreteParameter cp, JTable table,
			AbstractTableModel model) {
		// These fields must be set before initListeners, whose table listener reads parameter.
		parameter = cp;
		parameterTable = table;
		parameterTableModel = model;

		// Initiate the panel
		initComponents();
		initLayout();
		initListeners();

		setVisible(true);
	}

	/**
	 * Initializes the main components for this panel. If you want to initialize
	 * the layout at the same time, define a layout manager and set the panel to
	 * this layout manager. Create the components and add them accordingly.
	 */
	private void initComponents() {
		// Initialize table and add to scroll pane
		parametersDependencyModel = new DependentParameterTableModel();
		// Column index 1 ("Needed?") is relied on by the table listener and by getColumnClass.
		parametersDependencyModel.addColumn("Parameter");
		parametersDependencyModel.addColumn("Needed?");
		parametersDependencyTable = new JTable(parametersDependencyModel);
		parametersDependencyTable
				.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		parametersDependencyTable.getColumnModel().getColumn(1)
				.setMaxWidth(80);
		parametersPane = new JScrollPane(parametersDependencyTable);
		parametersPane.setBorder(new TitledBorder("Parameters"));

		// Add description explanation below the table
		descriptionLabel = ComponentFactory
				.label("<html><body> All checked dependencies will be automatically enabled when the current<br /> parameter becomes enabled.</body></html>");
	}

	/**
	 * Initializes the layout manager for this panel. Create a layout manager
	 * and then set the panel to this layout manager. Add the components, the
	 * layout manager has already been set.
	 */
	private void initLayout() {
		// Create spring layout
		layout = new SpringLayout();

		// Set panel to this layout
		setLayout(layout);

		// Add the parameters pane and extend it until the description label
		add(parametersPane);
		// The bottom of the table sits vDist (8) above the top of the description label. That
		// spring is resolved at layout time, after the label has been added.
		layout.getConstraints(parametersPane).setConstraint(south,
				Spring.sum(Spring.constant(-vDist),
						layout.getConstraint(north, descriptionLabel)));
		// vDist (8) is also used as the right inset, so the table has an 8 pixel gap on its west,
		// north and east sides.
		layout.getConstraints(parametersPane).setConstraint(east,
				Spring.sum(Spring.constant(-vDist), layout.getConstraint(east, this)));
		layout.putConstraint(west, parametersPane, vDist, west, this);
		layout.putConstraint(north, parametersPane, vDist, north, this);

		// Add the description label at the bottom of the panel
		add(descriptionLabel);
		// The label is indented by panelMargin (20) and sits vDist (8) above the panel's bottom
		// edge.
		layout.putConstraint(west, descriptionLabel, panelMargin, west, this);
		layout.putConstraint(south, descriptionLabel, -vDist, south, this);

		validate();
	}

	/**
	 * Initializes listeners for the panel
	 */
	private void initListeners() {
		// Table model listener to check for checked dependencies
		parametersDependencyModel
				.addTableModelListener(new TableModelListener() {

					@Override
					public void tableChanged(TableModelEvent e) {
						// Only edits to the "Needed?" column count. The ignoreEvents flag
						// suppresses the events caused by rebuilding the rows in
						// parameterTableRowChanged.
						if (e.getType() == TableModelEvent.UPDATE
								&& e.getColumn() == 1 && parameter != null
								&& ignoreEvents == false) {
							// Get first changed row
							int row = e.getFirstRow();
							// -1 is TableModelEvent.HEADER_ROW, which is a structure change and
							// not a data row.
							if (row == -1)
								return;

							// If this row in the panel is checked, add
							// dependency, otherwise remove dependency
							boolean isNeeded = (boolean) parametersDependencyModel
									.getValueAt(row, 1);
							// Column 0 holds the ConcreteParameter object itself, as added in
							// parameterTableRowChanged.
							ConcreteParameter dependeecp = (ConcreteParameter) parametersDependencyTable
									.getValueAt(row, 0);
							// Both sides of the link are always cleared first and re-added only
							// when the row is checked, so the dependee and dependent lists stay in
							// step.
							parameter.removeDependee(dependeecp.getID());
							dependeecp.removeDependent(parameter.getID());

							if (isNeeded) {
								parameter.addDependee(dependeecp.getID());
								dependeecp.addDependent(parameter.getID());
							}
						}
					}
				});
	}

	/**
	 * Interface function from ParameterPanel. Function is called when another
	 * row is selected from the parameter table so that all text boxes can
	 * refresh. The current parameter in the browser might also be null if no
	 * parameter is selected.
	 * 
	 * @param parameter
	 *            - The parameter that has been selected
	 */
	@Override
	public void parameterTableRowChanged(ConcreteParameter parameter) {
		this.parameter = parameter;
		// Removing and adding rows fires table events. The flag keeps those events from being
		// treated as user edits.
		ignoreEvents = true;

		// Clear tables
		while (parametersDependencyModel.getRowCount() > 0) {
			parametersDependencyModel.removeRow(0);
		}

		// If there is no parameter return immediately
		if (parameter == null) {
			// The flag must be reset before the early return, or every later checkbox edit would
			// be ignored.
			ignoreEvents = false;
			return;
		}

		// Retrieve a complete list of all parameters and repopulate the table
		List<ConcreteParameter> allParams = new LinkedList<ConcreteParameter>();
		// Column 5 of the browser's table model holds the ConcreteParameter for each row.
		for (int i = 0; i < parameterTable.getRowCount(); i++) {
			allParams.add((ConcreteParameter) parameterTableModel.getValueAt(i,
					5));
		}
		
		// Retrieve dependee list of current parameter
		List<String> depIDs = parameter.getDependees();

		for (ConcreteParameter p : allParams) {
			// If ID of p matches current parameter, ignore it
			if (p.getID().equals(parameter.getID())) {
				continue;
			}

			// Add this parameter to the dependees table model
			boolean needed = false;
			// A row starts checked only if its ID is already among the selected parameter's
			// dependees.
			for( String id : depIDs ) {
				if( p.getID().equals(id) ) {
					needed = true;
					break;
				}
			}
			parametersDependencyModel.addRow(new Object[] { p, needed });
		}
		// Events are only handled again once the table has been fully rebuilt.
		ignoreEvents = false; 
	}

	/**
	 * Inner class used to construct the table model for the dependencies table
	 */
	private class DependentParameterTableModel extends DefaultTableModel {
		/**
		 * Only the "Needed?" checkboxes can be edited. The parameter column is read-only.
		 */
		@Override
		public boolean isCellEditable(int row, int col) {
			// Make only the dependent check boxes editable
			if (col == 0) {
				return false;
			} else
				return true;
		}

		/**
		 * Returning Boolean.class makes JTable render and edit column 1 as a checkbox. Column 0
		 * falls back to the default renderer, which shows the object's toString.
		 */
		@Override
		public Class getColumnClass(int c) {
			if (c == 1) {
				return Boolean.class;
			} else
				return String.class;
		}

		static final long serialVersionUID = 1L;
	}

	// Distances
	private final int dist = 5; // horizontal
	private final int vDist = 8; // vertical
	private final int panelMargin = 20;

	// Position names
	private final String west = "West";
	private final String east = "East";
	private final String north = "North";
	private final String south = "South";

	// Some flags
	private boolean ignoreEvents;

	// Components
	private JScrollPane parametersPane;
	private JLabel descriptionLabel;

	// Table with ConcreteParameters
	private JTable parametersDependencyTable;
	private DependentParameterTableModel parametersDependencyModel;

	// Current parameter and the parameter browser's table
	private ConcreteParameter parameter;
	private AbstractTableModel parameterTableModel;
	private JTable parameterTable;

	// Layout manager
	private SpringLayout layout;

	static final long serialVersionUID = 1L;
}
