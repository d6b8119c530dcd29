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

/**
 * Panel for renaming and reordering a module group's exported parameters. Edits stay in the table
 * model and reach the parameters only in okEditAction.
 */
public class EditModuleGroupParametersPanel extends JPanel implements ModuleEditor {

    /** Creates new form EditModuleGroupParametersPanel */
    public EditModuleGroupParametersPanel(ModuleGroup module) {
        this.module = module;
        selectedParameter = null;
        initComponents();
        initLayout();
        initListeners();
        populateData();
    }

    /*
     * Takes a ModuleGroup object as well as a parameter and highlights the
     * exported parameter linked to it in the table.
     */
    public EditModuleGroupParametersPanel(ModuleGroup module, Parameter s) {
        this.module = module;
        selectedParameter = s;
        initComponents();
        initLayout();
        initListeners();
        populateData();
    }

    private void initComponents() {
        parameterModel = new ParameterTableModel();
        parameterTable = new JTable(parameterModel);
        // Mode 0 is ListSelectionModel.SINGLE_SELECTION. The drag listener moves one row at a
        // time.
        parameterTable.setSelectionMode(0);
        parameterTable.getColumnModel().getColumn(0).setMaxWidth(Short.MAX_VALUE);
        parameterTable.getColumnModel().getColumn(0).setPreferredWidth(300);
        parameterTable.getColumnModel().getColumn(1).setMaxWidth(Short.MAX_VALUE);
        parameterTable.getColumnModel().getColumn(1).setPreferredWidth(230);
        parameterTable.getColumnModel().getColumn(2).setPreferredWidth(70);
        parameterScrollPane = new JScrollPane(parameterTable);
        orderParameterLabel = ComponentFactory.label("Order of " + "exported parameters: (arrange it by " + "dragging)");
    }

    private void initLayout() {
        layout = new SpringLayout();
        this.setLayout(layout);

        this.add(orderParameterLabel);
        layout.putConstraint(West, orderParameterLabel, panelMargin, West, this);
        layout.putConstraint(North, orderParameterLabel, panelMargin, North, this);

        this.add(parameterScrollPane);
        // Pinning East and South panelMargin inside the panel's edges makes the table stretch as
        // the panel resizes.
        layout.getConstraints(parameterScrollPane).setConstraint(East, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(East, this)));
        layout.getConstraints(parameterScrollPane).setConstraint(South, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(South, this)));
        layout.putConstraint(West, parameterScrollPane, panelMargin, West, this);
        layout.putConstraint(North, parameterScrollPane, panelMargin, South, orderParameterLabel);

        this.validate();
    }

    private void initListeners() {
        ParamTableListener listener = new ParamTableListener();
        parameterTable.addMouseListener(listener);
        parameterTable.addMouseMotionListener(listener);
    }

    private void populateData() {
        List<Parameter> parameters = module.getParameters();
        // Rows start in the parameters' natural order, which needs Parameter to be Comparable. The
        // sort works on the list getParameters returns.
        Collections.sort(parameters);

        int selectedIndex = -1;
        int rowCounter = 0;
        for (Parameter p : parameters) {
            String moduleName = "";
            // Only exported parameters get rows. rowCounter counts added rows only, so
            // selectedIndex stays a valid table row even when other parameters are skipped.
            if (p instanceof ExportedParameter) {
                ExportedParameter ep = (ExportedParameter) p;
                moduleName = ep.getLinkedParameter().getModule().getName();

                // Identity match against the parameter this one is linked to, not the exported
                // parameter itself.
                if (selectedParameter != null && selectedParameter == ep.getLinkedParameter())
                    selectedIndex = rowCounter;

                // The fourth element keeps the parameter object with its row. getColumnCount
                // returns 3, so it is never shown.
                parameterModel.addRow(new Object[]{p.getName(), moduleName, p.isInput(), p});
                rowCounter++;
            }
        }

        // With no match, or a null selectedParameter, nothing is preselected.
        if (selectedIndex != -1) {
            ListSelectionModel selectionModel = parameterTable.getSelectionModel();
            selectionModel.setSelectionInterval(selectedIndex, selectedIndex);
        }
    }

    // Overridden methods from ModuleEditor
    public boolean preOkEditAction() {
        // We do not need to check anything.
        return true;
    }

    public void okEditAction() {
        int numRows = this.parameterModel.getRowCount();
        for (int i = 0; i < numRows; i++) {
            // The cast holds because populateData adds only ExportedParameter rows. Each row's
            // current screen position becomes its order, so dragging decides the saved order.
            ExportedParameter p = (ExportedParameter) parameterModel.getValueAt(i, parameterModel.COLUMN_PARAM);
            p.setName((String) this.parameterModel.getValueAt(i, parameterModel.COLUMN_NAME));
            p.setOrder(i);
        }
    }

    public void cancelEditAction() {
        // Do nothing.
    }

    public void tabActivated() {
        // Do nothing.
    }

    /** Class for storing the Parameter data for the table. */
    private class ParameterTableModel extends AbstractTableModel {
        /** Constructor. Create the table to represent the Parameters. */
        public ParameterTableModel() {
            // Do nothing.
        }

        public void addRow(Object[] row) {
            // Rows must have exactly four elements: name, module name, input flag and parameter,
            // indexed by the COLUMN_ constants.
            if (row == null || row.length != 4) {
                throw new IllegalArgumentException("Row must not be null and must " + "have 4 objects");
            }

            ArrayList<Object> rowList = new ArrayList<Object>(3);
            rowList.addAll(Arrays.asList(row));
            tableData.add(rowList);
            int newRow = tableData.size() - 1;
            fireTableRowsInserted(newRow, newRow);
        }

        public void removeRow(int row) {
            tableData.remove(row);
            fireTableRowsDeleted(row, row);
        }

        /**
         * row may range from 0 to the current row count. Inserting at the row count appends.
         */
        public void insertRow(int row, Object[] data) {
            if (data.length != 4) {
                throw new ArrayIndexOutOfBoundsException("Incorrect number of " + "elements (" + data.length + ") in array.");
            }

            ArrayList<Object> dataList = new ArrayList<Object>();
            dataList.addAll(Arrays.asList(data));

            tableData.add(row, dataList);
            fireTableRowsInserted(row, row);
        }

        /**
         * Only the parameter name column is editable.
         * 
         * @param row The row.
         * @param col The column.
         * @return True if the cell is editable.
         */
        @Override
        public boolean isCellEditable(int row, int col) {
            // Note that the data/cell address is constant,
            // no matter where the cell appears onscreen.
            if (col == COLUMN_NAME) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Get the class for the specific column.
         * 
         * @param col The column.
         * @return The class for the column.
         */
        @Override
        public Class getColumnClass(int col) {
            // Boolean for the input column lets JTable draw it as a check box. The hidden
            // parameter column throws here, but JTable only asks for the three visible columns.
            if (col == COLUMN_NAME) {
                return String.class;
            } else if (col == COLUMN_MODULE) {
                return String.class;
            } else if (col == COLUMN_INPUT) {
                return Boolean.class;
            }
            // This should never happen.
            else {
                throw new IllegalArgumentException("No such column exists");
            }
        }

        /**
         * Get the name of the specific column.
         * 
         * @param col The column.
         * @return The name of the given column.
         */
        @Override
        public String getColumnName(int col) {
            switch (col) {
            case COLUMN_NAME:
                return "Parameter Name";
            case COLUMN_MODULE:
                return "Module Name";
            case COLUMN_INPUT:
                return "Input";
            }
            // This should never happen.
            throw new IllegalArgumentException("No visible column with index " + col);
        }

        /**
         * Get the row count of the table.
         * 
         * @return The row count of the table.
         */
        @Override
        public int getRowCount() {
            return tableData.size();
        }

        /**
         * Get the column count of the table.
         * 
         * @return The column count of the table.
         */
        @Override
        public int getColumnCount() {
            return 3;
        }

        /**
         * Get the value for the specified table cell.
         * 
         * @param rowIndex The row.
         * @param columnIndex The column.
         * @return The value for the specified table cell.
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Also serves the hidden COLUMN_PARAM, which okEditAction and the drag listener read.
            return tableData.get(rowIndex).get(columnIndex);
        }

        /**
         * Set the data for the specified table cell.
         * 
         * @param value The new value.
         * @param rowIndex The row.
         * @param columnIndex The column.
         */
        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            tableData.get(rowIndex).set(columnIndex, value);
            fireTableCellUpdated(rowIndex, columnIndex);
        }

        // Column constants.
        public final int COLUMN_NAME = 0;
        public final int COLUMN_MODULE = 1;
        public final int COLUMN_INPUT = 2;
        public final int COLUMN_PARAM = 3;

        /** An object to store all the data for the table. */
        private ArrayList<ArrayList<Object>> tableData = new ArrayList<ArrayList<Object>>();

        /** Need to shut up Java's serializable error. */
        static final long serialVersionUID = 1L;
    }

    /** Class for reordering the table rows by dragging them. */
    private class ParamTableListener implements MouseInputListener {
        /**
         * Index of the row being dragged. It moves with the row so it still points at it on the
         * next drag event.
         */
        private int clickedRow;

        public ParamTableListener() {
            clickedRow = -1;
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
            // rowAtPoint gives -1 when the press is below the last row.
            clickedRow = parameterTable.rowAtPoint(e.getPoint());
        }

        public void mouseReleased(MouseEvent e) {
            // Restores the cursor set to a hand while dragging.
            parameterTable.setCursor(Cursor.getDefaultCursor());
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        /**
         * Each time the pointer enters another row, the dragged row is taken out and reinserted
         * there, so the table reorders live.
         */
        public void mouseDragged(MouseEvent e) {
            parameterTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            int currRow = parameterTable.rowAtPoint(e.getPoint());
            // -1 means the pointer is outside every row. The same row means nothing has moved yet.
            if (currRow == clickedRow || currRow == -1) {
                return; /* Do nothing */
            } else {
                String name = (String) parameterModel.getValueAt(clickedRow, parameterModel.COLUMN_NAME);
                String moduleName = (String) parameterModel.getValueAt(clickedRow, parameterModel.COLUMN_MODULE);
                boolean input = ((Boolean) parameterModel.getValueAt(clickedRow, parameterModel.COLUMN_INPUT)).booleanValue();
                ExportedParameter p = (ExportedParameter) parameterModel.getValueAt(clickedRow, parameterModel.COLUMN_PARAM);

                parameterModel.removeRow(clickedRow);
                // After removal, inserting at currRow puts the row exactly at currRow. For
                // example, rows [A,B,C] dragging A from 0 to 2: removing gives [B,C], and
                // inserting at 2 gives [B,C,A].
                parameterModel.insertRow(currRow, new Object[]{name, moduleName, input, p});

                clickedRow = currRow;
            }
        }

        public void mouseMoved(MouseEvent e) {
        }
    }

    // Constants for placing components.
    private final int dist = 5;
    private final int vDist = 8;
    private final int lvDist = 10;
    private final int panelMargin = 20;
    // Constants for Spring Layout references.
    private final String West = "West";
    private final String East = "East";
    private final String North = "North";
    private final String South = "South";

    private SpringLayout layout;

    private ModuleGroup module;
    private Parameter selectedParameter;

    // Decleration of components
    private JTable parameterTable;
    private ParameterTableModel parameterModel;
    private JScrollPane parameterScrollPane;
    private JLabel orderParameterLabel;

    // Need to shut up Java's serializable error.
    static final long serialVersionUID = 1L;

}
