/*
 * Lets the user rename a module group's parameters and set their order by dragging rows, then
 * writes the names and row positions back on OK. populateData sorts the group's parameters and
 * loads one row per parameter into a private table model whose hidden fourth column keeps the
 * Parameter object itself. A mouse listener moves rows within that model while dragging, and
 * okEditAction reads the model from top to bottom, so the final row order becomes each parameter's
 * order. Every row is cast to ExportedParameter on OK, so the group's parameters must all be
 * exported ones.
 */
package ui.gui.panels;

import data.module.ModuleGroup;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.MouseInputListener;
import javax.swing.table.AbstractTableModel;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;

public class EditModuleGroupPanel extends JPanel implements ModuleEditor {
	private SpringLayout layout;

	/**
	 * Opens with no row preselected.
	 */
	public EditModuleGroupPanel(ModuleGroup module)
	{
		this.module= module;
		selectedParameter = null;
		initComponents();
		initLayout();
		initListeners();
		populateData();
	}
	
	/**
	 * Preselects the row whose exported parameter links to the given parameter, compared by
	 * identity.
	 */
	public EditModuleGroupPanel(ModuleGroup module, Parameter selectedParameter)
	{
		this.module = module;
		this.selectedParameter = selectedParameter;
		initComponents();
		initLayout();
		initListeners();
		populateData();
	}

	private void initComponents()
	{
		parameterModel = new ParameterTableModel();
		parameterTable = new JTable(parameterModel);
		parameterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Column 2 holds a Boolean and is kept narrow, while the two text columns may grow up to
		// Short.MAX_VALUE.
		parameterTable.getColumnModel().getColumn(0).setMaxWidth(Short.MAX_VALUE);
		parameterTable.getColumnModel().getColumn(0).setPreferredWidth(300);
		parameterTable.getColumnModel().getColumn(1).setMaxWidth(Short.MAX_VALUE);
		parameterTable.getColumnModel().getColumn(1).setPreferredWidth(230);
		parameterTable.getColumnModel().getColumn(2).setPreferredWidth(70);
		parameterScrollPane = new JScrollPane(parameterTable);
		orderParameterLabel = ComponentFactory.label("Order of exported parameters: (arrange it by dragging)");
	}
	
	private void initLayout()
	{
		layout = new SpringLayout();
		setLayout(layout);
		add(orderParameterLabel);
		layout.putConstraint(west, orderParameterLabel, 20, west, this);
		layout.putConstraint(north, orderParameterLabel, 20, north, this);
		add(parameterScrollPane);
		// The scroll pane is inset 20 pixels from each edge of the panel and starts 20 pixels
		// below the label, so it grows with the panel.
		layout.getConstraints(parameterScrollPane).setConstraint(east, Spring.sum(Spring.constant(-20),layout.getConstraint(east, this)));
		layout.getConstraints(parameterScrollPane).setConstraint(south, Spring.sum(Spring.constant(-20),layout.getConstraint(south, this)));
		layout.putConstraint(west, parameterScrollPane, 20, west, this);
		layout.putConstraint(north, parameterScrollPane, 20, south, orderParameterLabel);
		validate();
	}
	
	private void initListeners()
	{
		ParamTableListener listener = new ParamTableListener();
		parameterTable.addMouseListener(listener);
		parameterTable.addMouseMotionListener(listener);
	}
	
	private void populateData()
	{
		List<Parameter> parameters = module.getParameters();
		// Sorts the list returned by getParameters in the parameters' natural order, so rows start
		// in that order before any dragging.
		Collections.sort(parameters);
		int selectedIndex = -1;
		int rowCounter = 0;
		
		for (Parameter p : parameters)
		{
			// Parameters that are not exported show an empty module name.
			String moduleName = "";
			if (p instanceof ExportedParameter)
			{
				ExportedParameter ep = (ExportedParameter) p;
				
				moduleName = ep.getLinkedParameter().getModule().getName();
				
				if(selectedParameter != null)
				{
					if(selectedParameter == ep.getLinkedParameter())
					{
						selectedIndex = rowCounter;
					}
				}
				
			}
			
			// The fourth element is the parameter itself, stored in the row but not shown because
			// the model reports three columns.
			parameterModel.addRow(new Object[] {p.getName(), moduleName, p.isInput(), p});
			rowCounter++;
		}
		
		if(selectedIndex != -1)
		{
			ListSelectionModel selectionModel = parameterTable.getSelectionModel();
			selectionModel.setSelectionInterval(selectedIndex, selectedIndex);
		}
	}
	
	@Override
	public boolean preOkEditAction()
	{
		return true;
	}
	
	@Override
	public void okEditAction()
	{
		int numRows = parameterModel.getRowCount();
		for(int i = 0;i < numRows;i++)
		{
			ExportedParameter p = (ExportedParameter) parameterModel.getValueAt(i, parameterModel.COLUMN_PARAM);
			p.setName((String) parameterModel.getValueAt(i, parameterModel.COLUMN_NAME));
			// The row index becomes the order, so the top row gets 0.
			p.setOrder(i);			
		}
	}
	
	@Override
	public void cancelEditAction() {
		
	}
	
	@Override
	public void tabActivated() {
		
	}
	
	private final int dist = 5;
	private final int vDist = 8;
	private final int lvDist = 10;

	private final int panelMargin = 20;
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	private ModuleGroup module;
	private Parameter selectedParameter;
	private JTable parameterTable;
	private ParameterTableModel parameterModel;
	private JScrollPane parameterScrollPane;
	private JLabel orderParameterLabel;
	

	
	/**
	 * Drags a row by moving it one step at a time. The pressed row is remembered, and each drag
	 * event that lands on a different row removes it and reinserts it there.
	 */
	private class ParamTableListener implements MouseInputListener
	{
		private int clickedRow;
		
		public ParamTableListener()
		{
			clickedRow = -1;
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {
			
		}

		@Override
		public void mousePressed(MouseEvent e) {
			clickedRow = parameterTable.rowAtPoint(e.getPoint());
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			parameterTable.setCursor(Cursor.getDefaultCursor());
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			
		}

		@Override
		public void mouseExited(MouseEvent e) {
			
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			parameterTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			int currRow = parameterTable.rowAtPoint(e.getPoint());
			// Skips points outside any row (-1) and the row already being held. For rows A, B, C
			// with A pressed at row 0 and the pointer dragged onto row 2, A is removed to give B,
			// C, then inserted at 2 to give B, C, A.
			if((currRow != clickedRow) && (currRow != -1))
			{
				String name = (String) parameterModel.getValueAt(clickedRow, parameterModel.COLUMN_NAME);
				String moduleName = (String) parameterModel.getValueAt(clickedRow, parameterModel.COLUMN_MODULE);
				boolean input = (Boolean) parameterModel.getValueAt(clickedRow, parameterModel.COLUMN_INPUT);
				ExportedParameter p = (ExportedParameter) parameterModel.getValueAt(clickedRow, parameterModel.COLUMN_PARAM);
				parameterModel.removeRow(clickedRow);
				parameterModel.insertRow(currRow, new Object[] {name, moduleName, input, p});
				// The held row now sits at currRow, so later drag events move it from there.
				clickedRow = currRow;
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			
		}
	}
	
	private class ParameterTableModel extends AbstractTableModel	{
		public ParameterTableModel() {
		}

		// add a row to the table (data passed as an array as it would appear in
		// the JTable)
		public void addRow(Object[] row) {
			// Rows must carry exactly four values: the three visible ones plus the parameter.
			if (row == null || row.length != 4)
				throw new IllegalArgumentException(
						"Row must not be null and must have 4 objects");
			ArrayList<Object> rowList = new ArrayList<Object>(3);
			rowList.addAll(Arrays.asList(row));
			tableData.add(rowList);
			int newRow = tableData.size() - 1;
			fireTableRowsInserted(newRow, newRow);
		}

		// remove a row from the table
		public void removeRow(int row) {
			tableData.remove(row);
			fireTableRowsDeleted(row, row);
		}

		public void insertRow(int row, Object[] data) {
			if (data.length != 4)
				throw new ArrayIndexOutOfBoundsException("Incorrect number of elements (" + data.length + ") in array.");

			ArrayList<Object> dataList = new ArrayList<Object>();
			dataList.addAll(Arrays.asList(data));
			tableData.add(row, dataList);

			fireTableRowsInserted(row, row);
		}

		/**
		 * Only the name column is editable, so setValueAt from the table only rewrites names.
		 */
		public boolean isCellEditable(int row, int col) {
			if (col == 0)
				return true;
			else
				return false;
		}
		
		/**
		 * Column 2 is declared Boolean so JTable renders it as a check box, and asking for the
		 * hidden column 3 or beyond throws.
		 */
		public Class getColumnClass(int col) {
			if (col == COLUMN_NAME)
				return String.class;
			if (col == COLUMN_MODULE)
				return String.class;
			if (col == COLUMN_INPUT)
				return Boolean.class;
			else
				throw new IllegalArgumentException("No such column exists");
		}

		public String getColumnName(int col) {
			switch (col) {
			case COLUMN_NAME:
				return "Parameter Name";
			case COLUMN_MODULE:
				return "Module Name";
			case COLUMN_INPUT:
				return "Input";
			}
			throw new IllegalArgumentException("No visible column with index "
					+ col);
		}

		public int getRowCount() {
			return tableData.size();
		}

		public int getColumnCount() {
			// Returns three, so the parameter stored at index 3 of each row stays out of view.
			return 3;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			return tableData.get(rowIndex).get(columnIndex);
		}
		
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			tableData.get(rowIndex).set(columnIndex, value);
			fireTableCellUpdated(rowIndex, columnIndex);
		}

		public final int COLUMN_NAME = 0;
		public final int COLUMN_MODULE = 1;
		public final int COLUMN_INPUT = 2;
		public final int COLUMN_PARAM = 3;

		/**
		 * Holds one inner list per row, indexed by the COLUMN_ constants.
		 */
		private ArrayList<ArrayList<Object>> tableData = new ArrayList<ArrayList<Object>>();
		
		static final long serialVersionUID = 1L;
	}

	
	static final long serialVersionUID = 1L;
}
