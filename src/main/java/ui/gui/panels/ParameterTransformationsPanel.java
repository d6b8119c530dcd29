/*
 * Lays out a table of transformations, backed by a TransformationTableModel, with Add, Edit,
 * Duplicate and Remove buttons stacked to its right. The constructor creates the components, lays
 * them out with SpringLayout, then attaches the listeners. Edit, Duplicate and Remove are enabled
 * only while a table row is selected. Add appends a row with two fixed strings, and Remove deletes
 * the selected row from the model. parameterTableRowChanged does nothing with the row it receives.
 */
package ui.gui.panels;

import data.parameter.ConcreteParameter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import ui.gui.ComponentFactory;
import ui.gui.table.TransformationTableModel;

public class ParameterTransformationsPanel extends JPanel implements ParameterPanel
{
	public ParameterTransformationsPanel(ConcreteParameter cp, JTable table, AbstractTableModel model)
	{
		this.parameter = cp;
		this.parameterTable = table;
		this.parameterTableModel = model;
		
		initComponents();
		initLayout();
		initListeners();
	}
	
	/**
	 * Initializes all components (e.g. buttons, tables)
	 * that will comprise this panel
	 */
	private void initComponents()
	{
		transformationTableModel = new TransformationTableModel();
		transformationTable = new JTable(transformationTableModel);
		transformationScrollPane = new JScrollPane(transformationTable);
		
		addButton = ComponentFactory.button("Add");
		editButton = ComponentFactory.button("Edit");
		duplicateButton = ComponentFactory.button("Duplicate");
		removeButton = ComponentFactory.button("Remove");
		
		// The row-level buttons start disabled until the table has a selection.
		editButton.setEnabled(false);
		duplicateButton.setEnabled(false);
		removeButton.setEnabled(false);
	}
	
	private void initLayout()
	{
		layout = new SpringLayout();
		setLayout(layout);
		
		add(addButton);
		// The button column hangs from the top-right corner, 20 pixels in. Add, Edit and Remove
		// take their west edge from Duplicate, so the column is as wide as Duplicate's preferred
		// width.
		layout.putConstraint(north, addButton, panelMargin, north, this);
		layout.putConstraint(east, addButton, -panelMargin, east, this);
		// Make width of add button equal to width of duplicate button
		layout.getConstraints(addButton).setConstraint(west, layout.getConstraint(west, duplicateButton));
		
		add(editButton);
		layout.putConstraint(north, editButton, vDist, south, addButton);
		layout.putConstraint(east, editButton, 0, east, addButton);
		// Make width of edit button equal to width of duplicate button
		layout.getConstraints(editButton).setConstraint(west, layout.getConstraint(west, duplicateButton));
		
		add(duplicateButton);
		layout.putConstraint(north, duplicateButton, vDist, south, editButton);
		layout.putConstraint(east, duplicateButton, 0, east, addButton);
		
		add(removeButton);
		layout.putConstraint(north, removeButton, vDist, south, duplicateButton);
		layout.putConstraint(east, removeButton, 0, east, addButton);
		// Make width of remove button equal to width of duplicate button
		layout.getConstraints(removeButton).setConstraint(west, layout.getConstraint(west, duplicateButton));
		
		// Allow the scrollpane to resize when the window is resized
		add(transformationScrollPane);
		layout.putConstraint(north, transformationScrollPane, panelMargin, north, this);
		layout.putConstraint(west, transformationScrollPane, panelMargin, west, this);
		// Stretch the scrollpane down to the bottom of the panel and across to the buttons
		layout.getConstraints(transformationScrollPane).setConstraint(south, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(south, this) ) );
		layout.getConstraints(transformationScrollPane).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(west, duplicateButton) ) );
		
		validate();
	}
	
	private void initListeners()
	{
		transformationTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener()
			{	
				@Override
				public void valueChanged(ListSelectionEvent lse)
				{
					// Ignores the intermediate events while a selection is still being made.
					if(lse.getValueIsAdjusting())
						return;
					
					int selectedRow = transformationTable.getSelectedRow();
					// -1 means no row is selected, which disables all three row-level buttons.
					if(selectedRow == -1)
					{
						editButton.setEnabled(false);
						duplicateButton.setEnabled(false);
						removeButton.setEnabled(false);
					}
					else
					{
						editButton.setEnabled(true);
						duplicateButton.setEnabled(true);
						removeButton.setEnabled(true);
					}
				}
			}
		);
		
		addButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					transformationTableModel.addRow( new Object[]{"test", "Test"} );
				}
			}
		);
		
		editButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae){}
			}
		);
		
		duplicateButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae){}
			}
		);
		
		removeButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Removes the currently selected row; the button is enabled only while one is
					// selected.
					transformationTableModel.removeRow( transformationTable.getSelectedRow() );
				}
			}
		);
	}
	
	public void parameterTableRowChanged(ConcreteParameter cp){}
	
	
	/**
	 * Pixel spacing for the SpringLayout: dist between the table and the buttons, vDist between
	 * buttons, and panelMargin at the panel's edges.
	 */
	private final int dist = 5;
	private final int vDist = 8;
	private final int panelMargin = 20;
	
	/**
	 * Edge names passed to SpringLayout; they hold the same strings as SpringLayout.WEST, EAST,
	 * NORTH and SOUTH.
	 */
	private final String west = "West";
	private final String east = "East";
	private final String north = "North";
	private final String south = "South";
	
	static final long serialVersionUID = 1L;
	
	private JScrollPane transformationScrollPane;
	private JButton addButton, editButton, duplicateButton, removeButton;
	
	private JTable transformationTable;
	private TransformationTableModel transformationTableModel;
	
	private SpringLayout layout;
	
	private ConcreteParameter parameter;
	private JTable parameterTable;
	private AbstractTableModel parameterTableModel;
}
