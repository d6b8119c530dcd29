/*
 * Relays row-selection and mouse-motion events from a parameter table to the edit panel that owns
 * it, and lets the user reorder rows by dragging. mousePressed stores the row under the pointer in
 * clickedRow. Each drag event that lands on a different row removes the stored row from the model,
 * reinserts its values at the pointer's row and moves clickedRow there. The panel's runtime type
 * decides which panel callback runs and which column layout the drag code reads. The table model
 * must be the matching ParameterTableModel or ConditionalParameterTableModel for the casts to
 * succeed.
 */
package ui.gui.listeners;

import data.parameter.ConcreteParameter;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputListener;
import javax.swing.table.TableModel;

import ui.gui.panels.EditConditionalParametersPanel;
import ui.gui.panels.EditConditionsPanel;
import ui.gui.panels.EditModuleParametersPanel;
import ui.gui.panels.EditTransformerParametersPanel;
import ui.gui.table.ConditionalParameterTableModel;
import ui.gui.table.ParameterTableModel;

public class ModuleParamTableListener implements MouseInputListener,
		ListSelectionListener {

	/**
	 * Table that is hit-tested and reordered, and that shows the drag cursor.
	 */
	private JTable paramTable;

	/**
	 * Model read and edited during drags; it is cast to a concrete model according to the panel
	 * type.
	 */
	private TableModel tableModel;
	private JPanel panel;
	private JDialog dialog;

	/**
	 * Row under the pointer at the last press, or -1 before any press or when the press missed
	 * every row; rows move only while it is not -1.
	 */
	private int clickedRow;

	/**
	 * Shared setup for the public constructor; clickedRow starts at -1 so a drag before any press
	 * moves nothing.
	 */
	private ModuleParamTableListener(JTable paramTable, TableModel tableModel) {
		
		this.paramTable = paramTable;
		this.tableModel = tableModel;
		this.clickedRow = -1;

	}

	public ModuleParamTableListener(JTable paramTable,
			TableModel tableModel, JPanel panel) {

		this(paramTable, tableModel);
		this.panel = panel;
		
		// Other panel types are still accepted after this warning, but for them no panel callbacks
		// run and no rows move.
		if (!(panel instanceof EditModuleParametersPanel) &&
				!(panel instanceof EditConditionsPanel) &&
				!(panel instanceof EditTransformerParametersPanel) &&
				!(panel instanceof EditConditionalParametersPanel)){
			
			System.err.println("Warning: Invalid type of panel has been given to ModuleParamTableListener constructor."
					+ " Class =" + panel.getClass().toString());
			
		}
		
	}

	public void valueChanged(ListSelectionEvent e) {		
		
		// Once the selection has settled
		if (!e.getValueIsAdjusting()) {
			
			if (panel instanceof EditModuleParametersPanel){
				
				EditModuleParametersPanel ecmp = (EditModuleParametersPanel)panel;
				
				ecmp.parameterTableRowChanged();
				
			} else if (panel instanceof EditConditionalParametersPanel){
				
				EditConditionalParametersPanel epd = (EditConditionalParametersPanel)panel;
				
				epd.parameterTableRowChanged();
				
			} else if (panel instanceof EditTransformerParametersPanel){
				
				EditTransformerParametersPanel etd = (EditTransformerParametersPanel)panel;
				
				etd.parameterTableRowChanged();
				
			}
			
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	/**
	 * The stored row may be -1; mouseDragged then leaves the table untouched.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		
		// Save the row that's left-clicked so we know what to move 
		clickedRow = paramTable.rowAtPoint(e.getPoint());
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		
		// Restores the cursor that mouseDragged switched to a hand.
		paramTable.setCursor(Cursor.getDefaultCursor());
		
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		
	}

	/**
	 * Example: with rows 0 to 5, press on row 2 and drag onto row 4. Row 2 is removed, leaving
	 * 0,1,3,4,5; inserting at index 4 gives 0,1,3,4,moved,5, and clickedRow becomes 4.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		
		// Set the drag cursor
		paramTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
		// Get the current row
		int currRow = paramTable.rowAtPoint(e.getPoint());
		
		// If dragged from a row onto another row
		if (currRow != clickedRow && currRow != -1 && clickedRow != -1) {
			
			// Module and transformer panels share a seven-column layout: name, type, state,
			// required flag, input flag and two ConcreteParameter objects.
			if (panel instanceof EditModuleParametersPanel || panel instanceof EditTransformerParametersPanel){
				
				ParameterTableModel concreteTableModel = (ParameterTableModel)tableModel;
				
				// Extract values in row of priorly-pressed row
				String name = (String) tableModel.getValueAt(clickedRow, 0);
				String type = (String) tableModel.getValueAt(clickedRow, 1);
				String state = (String) tableModel.getValueAt(clickedRow, 2);
				// Columns 3 and 4 must hold non-null Booleans for this unboxing to succeed.
				boolean required = (Boolean) tableModel.getValueAt(clickedRow, 3);
				boolean input = (Boolean) tableModel.getValueAt(clickedRow, 4);
				// The same two ConcreteParameter references are placed in the array used for the
				// reinserted row.
				ConcreteParameter temp = (ConcreteParameter) tableModel.getValueAt(clickedRow, 5);
				ConcreteParameter orig = (ConcreteParameter) tableModel.getValueAt(clickedRow, 6);
				
				// Remove row
				concreteTableModel.removeRow(clickedRow);
				
				// Re insert row at current location
				concreteTableModel.insertRow(currRow, 
						new Object[]{name, type, state, required, input, temp, orig});
				
				// Select the moved row
				paramTable.getSelectionModel().setSelectionInterval(currRow, currRow);
				
				// Update saved clicked row location
				clickedRow = currRow;
			
			
			} else if (panel instanceof EditConditionsPanel){
				
				// Conditions panels use a five-column layout: name, id, required flag and two
				// ConcreteParameter objects; this branch does not move the selection to the new
				// row.
				ConditionalParameterTableModel conditionalTableModel = (ConditionalParameterTableModel)tableModel;
				
				String name = (String) tableModel.getValueAt(clickedRow, 0);
				String id = (String) tableModel.getValueAt(clickedRow, 1);
				boolean required = (Boolean) tableModel.getValueAt(clickedRow, 2);
				ConcreteParameter temp = (ConcreteParameter) tableModel.getValueAt(clickedRow, 3);
				ConcreteParameter orig = (ConcreteParameter) tableModel.getValueAt(clickedRow, 4);
				
				// Remove row
				conditionalTableModel.removeRow(clickedRow);
				
				// Re insert row at current location
				conditionalTableModel.insertRow(currRow, 
						new Object[]{name, id, required, temp, orig});
				
				// Update saved clicked row location
				clickedRow = currRow;
				
			}
			
		}
		
	}

	/**
	 * Forwards the cell under the pointer to the panel's hover handler; row and column are -1
	 * outside any cell and are passed on unchanged.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		
		Point p = e.getPoint();
	    int row = paramTable.rowAtPoint(p);
	    int col = paramTable.columnAtPoint(p);
	    
	    if (panel instanceof EditModuleParametersPanel) {
			
			EditModuleParametersPanel ecmp = (EditModuleParametersPanel)panel;
			
			ecmp.parameterTableMouseMoved(row, col);
			
		} else if (panel instanceof EditConditionalParametersPanel) {
			
			EditConditionalParametersPanel ecpp = (EditConditionalParametersPanel)panel;
			
			ecpp.parameterTableMouseMoved(row, col);
			
		} else if (panel instanceof EditTransformerParametersPanel) {
			
			EditTransformerParametersPanel etpp = (EditTransformerParametersPanel)panel;
			
			etpp.parameterTableMouseMoved(row, col);
			
		}
	    
		
	}
}
