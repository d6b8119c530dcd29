/*
 * Shows the executable provenance of a module as an attribute table and writes the table back to
 * the module on OK. The constructor builds the table, lays it out to fill the panel, then loads
 * the data, so the model exists before populateData fills it. The module is cast to ConcreteModule
 * both when loading and when saving, so it must be one.
 */
package ui.gui.panels;

import data.module.ConcreteModule;
import data.module.Module;
import data.provenance.ExecutableProvenance;

import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SpringLayout;
import javax.swing.table.TableColumnModel;

import pipeline.Constants;

import ui.gui.ModuleEditor;
import ui.gui.table.ExecutableProvenanceTableModel;
import ui.gui.table.OSXTableCellRenderer;

class EditInfoProvenancePanel extends JPanel implements ModuleEditor {

	public EditInfoProvenancePanel(JDialog owner, Module module, SpringLayout layout) {
		this.owner = owner;
		this.layout = layout;
		this.module = module;
		
		initComponents();
		initLayout();
		initListeners();
		populateData();
	}

	// Makes the components
	private void initComponents() {
		execProvenanceTableModel = new ExecutableProvenanceTableModel();
		execProvenanceTable = new JTable(execProvenanceTableModel);
		// On macOS the first two columns get the platform-specific renderer, and other platforms
		// keep the default.
		if (Constants.isOSX) {
			OSXTableCellRenderer renderer = new OSXTableCellRenderer();
			TableColumnModel tcm = execProvenanceTable.getColumnModel();
			tcm.getColumn(0).setCellRenderer(renderer);
			tcm.getColumn(1).setCellRenderer(renderer);
		}
		execProvenanceScrollPane = new JScrollPane(execProvenanceTable);
		execProvenanceScrollPane.setBackground(getBackground());
		// This is a preferred size only, since the SpringLayout constraints below stretch the
		// scroll pane to the panel's edges.
		execProvenanceScrollPane.setPreferredSize(new Dimension(300, 500));
	}

	// Creates the layout
	private void initLayout() {
		setLayout(layout);
		add(execProvenanceScrollPane);
		layout.getConstraints(execProvenanceScrollPane).setConstraint(south, layout.getConstraint(south, this));
		layout.getConstraints(execProvenanceScrollPane).setConstraint(east, layout.getConstraint(east, this));
		layout.putConstraint(west, execProvenanceScrollPane, 0, west, this);
		layout.putConstraint(north, execProvenanceScrollPane, 0, north, this);
		validate();
	}

	// Adds listeners to components
	private void initListeners() {
	}

	// Populates data into components
	private void populateData() {
		ConcreteModule cm = (ConcreteModule) module;
		
		execProvenanceTableModel.setExecutableProvenance(cm.getExecutableProvenance());
	}

	@Override
	public boolean preOkEditAction() {
		return true;
	}

	@Override
	public void okEditAction() {
		int numRows = execProvenanceTableModel.getRowCount();
		ConcreteModule cm = (ConcreteModule) module;
		ExecutableProvenance ep = cm.getExecutableProvenance();
		// A module with no provenance yet gets a fresh object, so saving still works on the first
		// edit.
		if (ep == null)
		{
			ep = new ExecutableProvenance();
		}
		
		for (int i = 0; i < numRows; i++) {
			String attrName = (String) execProvenanceTableModel.getValueAt(i, 0);
			String attrValue = (String) execProvenanceTableModel.getValueAt(i, 1);
			// Names are trimmed so stray spaces around an attribute name are not stored, while
			// values are stored as typed. For example, a row (" version ", "2") is set under the
			// name "version".
			ep.setValue(attrName.trim(), attrValue);
		}
		// Sets the provenance back on the module, which is needed in the freshly created case
		// where the module held none.
		cm.setExecutableProvenance(ep);
	}

	@Override
	public void cancelEditAction() {
	}

	@Override
	public void tabActivated() {
	}

	private final int dist = 5;
	private int vDist = 8;
	private int lvDist = 10;

	private final int panelMargin = 15;
	
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;

	private Module module;

	private JDialog owner;
	private SpringLayout layout;

	private ExecutableProvenanceTableModel execProvenanceTableModel;
	private JTable execProvenanceTable;
	private JScrollPane execProvenanceScrollPane;

	static final long serialVersionUID = 1L;
}
