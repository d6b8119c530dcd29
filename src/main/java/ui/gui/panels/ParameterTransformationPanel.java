/*
 * Builds a Swing editor for the ordered transformations of one ConcreteParameter, and for the base
 * parameter whose value they start from. The constructor creates the widgets, lays them out with
 * SpringLayout, then wires the listeners; it must run in that order because the layout and the
 * listeners refer to the components. When the parameter table's row changes,
 * parameterTableRowChanged swaps in the new parameter and refills the base combo box, the list and
 * the checkbox, with ignoreEvents set so the base listener does not react. Add and Remove change
 * both the list model and the parameter. Dragging reorders only the list model, and
 * renumberTransformations then resets each listed item's order to its index.
 */
package ui.gui.panels;

import data.ParameterTransformation;
import data.parameter.ConcreteParameter;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputListener;
import javax.swing.table.AbstractTableModel;

import ui.gui.ComponentFactory;

public class ParameterTransformationPanel extends JPanel implements ParameterPanel
{
	/**
	 * Pixel spacing for the SpringLayout constraints. dist separates a label from its field and
	 * the list from the buttons. vDist separates rows and sets the left and right panel insets.
	 * panelMargin sets the top inset and the gap between the two combo boxes.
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

	/**
	 * Set while parameterTableRowChanged refills the widgets, so that the base combo box listener
	 * does not write those programmatic selections back to the parameter.
	 */
	private boolean ignoreEvents;


	/**
	 * The table and its model are kept so that parameterTableRowChanged can read every parameter
	 * when building the base choices. The widgets stay empty until parameterTableRowChanged is
	 * called.
	 */
	public ParameterTransformationPanel(ConcreteParameter cp, JTable table, AbstractTableModel model)
	{
		this.parameter = cp;
		this.parameterTable = table;
		this.parameterTableModel = model;
		
		// Order matters: initLayout constrains the components created by initComponents, and
		// initListeners attaches to them.
		initComponents();
		initLayout();
		initListeners();
		
		setVisible(true);
	}

	/**
	 * Initializes all components (e.g. buttons, labels, text fields)
	 * that will comprise this panel
	 */
	private void initComponents()
	{
		transformationLabel = ComponentFactory.label("Transformation:");
		findLabel = ComponentFactory.label("Find:");
		replaceLabel = ComponentFactory.label("Replace:");
		valueLabel = ComponentFactory.label("Value:");
		baseLabel = ComponentFactory.label("Base:");
		includeTransformedParameterCheckBox = ComponentFactory.checkbox("Include transformed parameter on command line");
		
		transformationsListModel = new DefaultListModel<ParameterTransformation>();
		transformationsList = new JList(transformationsListModel);
		transformationsPane = new JScrollPane(transformationsList);
		
		transformationComboBoxModel = new DefaultComboBoxModel<ParameterTransformation.Operation>();
		transformationComboBox = ComponentFactory.combobox(transformationComboBoxModel);
		// A maximum width of Short.MAX_VALUE with the preferred height lets the box stretch
		// horizontally but never vertically.
		transformationComboBox.setMaximumSize(new Dimension(Short.MAX_VALUE, transformationComboBox.getPreferredSize().height));
		// Only these four operations can be chosen. Index 0, Append, is the default that
		// addButtonAction restores after each add.
		transformationComboBoxModel.addElement(ParameterTransformation.Operation.Append);
		transformationComboBoxModel.addElement(ParameterTransformation.Operation.Prepend);
		transformationComboBoxModel.addElement(ParameterTransformation.Operation.Replace);
		transformationComboBoxModel.addElement(ParameterTransformation.Operation.Subtract);
		
		valueTextField = ComponentFactory.textfield(10);
		valueTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, valueTextField.getPreferredSize().height));
		findTextField = ComponentFactory.textfield(10);
		findTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, findTextField.getPreferredSize().height));
		replaceTextField = ComponentFactory.textfield(10);
		replaceTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, replaceTextField.getPreferredSize().height));
		
		baseComboBox = ComponentFactory.combobox();
		// Fixes the preferred width at 150 pixels while keeping the default height, then caps only
		// the height as for the other fields.
		baseComboBox.setPreferredSize(new Dimension(150, baseComboBox.getPreferredSize().height));
		baseComboBox.setMaximumSize(new Dimension(Short.MAX_VALUE, baseComboBox.getPreferredSize().height));
		
		addButton = ComponentFactory.button("Add");
		removeButton = ComponentFactory.button("Remove");
		// Remove stays disabled until a list row is selected; transformationListSelectionChanged
		// toggles it.
		removeButton.setEnabled(false);
	}

	/**
	 * Puts the base and operation combo boxes on the first row and an input row beneath them, with
	 * the list below that and the checkbox at the bottom. Add and Remove sit to the right of the
	 * list. The value and find fields share the row under the combo boxes, and replace goes one
	 * row lower; transformationChanged swaps which of them are visible.
	 */
	private void initLayout()
	{
		layout = new SpringLayout();
		setLayout(layout);
	
		// Base combo box
		add(baseLabel);
		layout.putConstraint(north, baseLabel, panelMargin, north, this);
		layout.putConstraint(west, baseLabel, vDist, west, this);
		add(baseComboBox);
		layout.putConstraint(west, baseComboBox, dist, east, baseLabel);
		layout.putConstraint(south, baseComboBox, dist-1, south, baseLabel);
		
		// Transformation combo box
		add(transformationLabel);
		layout.putConstraint(south, transformationLabel, 0, south, baseLabel);
		layout.putConstraint(west, transformationLabel, panelMargin, east, baseComboBox);
		add(transformationComboBox);
		layout.putConstraint(west, transformationComboBox, dist, east, transformationLabel);
		layout.putConstraint(south, transformationComboBox, 0, south, baseComboBox);
		
		// Find text field
		add(findLabel);
		layout.putConstraint(west, findLabel, 0, west, baseLabel);
		// Labels start vDist+4 = 12 pixels below the combo box, while their fields start at 8, so
		// the label text sits 4 pixels lower than the field's top.
		layout.putConstraint(north, findLabel, vDist+4, south, transformationComboBox);
		findLabel.setVisible(false);
		add(findTextField);
		// Match east corner with scrollpane's
		layout.getConstraints(findTextField).setConstraint(east, layout.getConstraint(east, transformationsPane));
		layout.putConstraint(west, findTextField, dist, east, findLabel);
		layout.putConstraint(north, findTextField, vDist, south, transformationComboBox);
		findTextField.setVisible(false);
		
		// Value text field
		add(valueLabel);
		layout.putConstraint(west, valueLabel, 0, west, baseLabel);
		layout.putConstraint(north, valueLabel, vDist+4, south, transformationComboBox);
		add(valueTextField);
		// Match east corner with scrollpane's
		layout.getConstraints(valueTextField).setConstraint(east, layout.getConstraint(east, transformationsPane));
		layout.putConstraint(west, valueTextField, dist, east, valueLabel);
		layout.putConstraint(north, valueTextField, vDist, south, transformationComboBox);
		
		// Replace text field
		add(replaceLabel);
		layout.putConstraint(west, replaceLabel, 0, west, baseLabel);
		// Replace is placed one row below the value field's bounds. When Replace is chosen, the
		// find field occupies that upper row in place of the value field.
		layout.putConstraint(north, replaceLabel, vDist+4, south, valueTextField);
		replaceLabel.setVisible(false);
		add(replaceTextField);
		// Match east corner with scrollpane's
		layout.getConstraints(replaceTextField).setConstraint(east, layout.getConstraint(east, transformationsPane));
		layout.putConstraint(west, replaceTextField, dist, east, replaceLabel);
		layout.putConstraint(north, replaceTextField, vDist, south, valueTextField);
		replaceTextField.setVisible(false);
		
		// Add button
		add(addButton);
		// Make width of add button equal to width of remove button
		layout.putConstraint(west, addButton, dist, west, removeButton);
		// The west edge sits dist (5) pixels right of Remove's west edge while the east edges
		// match, so Add lines up over Remove and is 5 pixels narrower.
		layout.getConstraints(addButton).setConstraint(east, layout.getConstraint(east, removeButton));
		// Add's top aligns with the input row, so it sits beside the value or find field.
		layout.putConstraint(north, addButton, 0, north, valueTextField);
		
		// Transformations list
		add(transformationsPane);
		// The list's bottom is vDist above the checkbox's top and its right edge is dist left of
		// Remove, so it grows with the panel both ways; transformationChanged moves its top.
		layout.getConstraints(transformationsPane).setConstraint(south, Spring.sum(Spring.constant(-vDist), layout.getConstraint(north, includeTransformedParameterCheckBox) ) );
		layout.putConstraint(north, transformationsPane, vDist, south, valueTextField);
		layout.getConstraints(transformationsPane).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(west, removeButton) ) );
		layout.putConstraint(west, transformationsPane, 0, west, baseLabel);
		
		// Include transformed parameter checkbox
		add(includeTransformedParameterCheckBox);
		layout.putConstraint(west, includeTransformedParameterCheckBox, vDist, west, this);
		// The checkbox is pinned 5 pixels above the panel's bottom and anchors the bottom of the
		// list.
		layout.putConstraint(south, includeTransformedParameterCheckBox, -5, south, this);
		
		
		// Remove button
		add(removeButton);
		// Remove's bottom matches the list's bottom and its right edge sits vDist in from the
		// panel edge; the list's east side depends on this button's west edge.
		layout.putConstraint(south, removeButton, 0, south, transformationsPane);
		layout.putConstraint(east, removeButton, -vDist, east, this);

		// Allow this panel to calculate the new layout
		validate();
	}

	private void initListeners()
	{
		// The drag listener also receives selection events, so both it and the anonymous
		// ListSelectionListener below call transformationListSelectionChanged, which only sets
		// Remove's enabled state.
		TransformationListListener tll = new TransformationListListener(transformationsList, transformationsListModel);
		transformationsList.getSelectionModel().addListSelectionListener( tll );
		transformationsList.addMouseListener( tll );
		transformationsList.addMouseMotionListener( tll );
		
		addButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					addButtonAction();
				}	
			}
		);
		
		removeButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					removeButtonAction();
				}	
			}
		);
		
		transformationComboBox.addItemListener(
			new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// A change of item fires DESELECTED for the old item and SELECTED for the new
					// one; reacting only to SELECTED runs transformationChanged once.
					if(e.getStateChange() == ItemEvent.SELECTED)
						transformationChanged();
				}
			}
		);
		
		transformationsList.addListSelectionListener(
			new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent lse)
				{
					// Skips the intermediate events of a drag-select and reacts once the selection
					// settles.
					if(!lse.getValueIsAdjusting())
						transformationListSelectionChanged();
				}
			}
		);
		
		includeTransformedParameterCheckBox.addItemListener(
			new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// Writes the checkbox state straight to the parameter, including when code
					// calls setSelected, as the base listener and parameterTableRowChanged do.
					boolean includeTransformedParameter = includeTransformedParameterCheckBox.isSelected();
					if(parameter != null)
						parameter.setTransformedParameterIncluded(includeTransformedParameter);
				}
			}
		);
		
		baseComboBox.addItemListener(
			new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// Ignore any item state changes when user isn't interacting
					if(ignoreEvents)
						return;
					
					if(e.getStateChange() == ItemEvent.SELECTED)
					{
						if(parameter == null)
							return;
						
						// The originally stored value
						String storedBase = parameter.getTransformationBase();
						// The currently selected value
						String currentBase = (String)baseComboBox.getSelectedItem();
						
						// If the user is wanting to apply transformations only to this parameter
						// and not to another, set the 'base' value to a blank string
						if(currentBase.equals(parameter.getName() + " " + NOBASE_STRING))
						{
							// The self entry stores an empty base, and the transformed parameter
							// must then be included, so the checkbox is forced on and locked. For
							// a parameter named x, the item text is 'x (self)'.
							currentBase = "";
							parameter.setTransformedParameterIncluded(true);
							includeTransformedParameterCheckBox.setSelected(true);
							includeTransformedParameterCheckBox.setEnabled(false);
						}
						else
						{
							// Any other base resets inclusion to false and unlocks the checkbox,
							// even if it was ticked before.
							parameter.setTransformedParameterIncluded(false);
							includeTransformedParameterCheckBox.setSelected(false);
							includeTransformedParameterCheckBox.setEnabled(true);
						}
						
						// Set the parameter base if it has changed
						if(!currentBase.equals(storedBase))
							parameter.setTransformationBase(currentBase);
					}
				}
			}
		);
	}
	
	
	/**
	 * A null row clears the current parameter but leaves the widgets showing the previous one.
	 * Column 5 of the table model is read as each row's ConcreteParameter. The base combo box
	 * lists '<name> (self)' first, then every other parameter by name, skipping the one whose ID
	 * matches.
	 */
	public void parameterTableRowChanged(ConcreteParameter parameter)
	{
		this.parameter = parameter;
		
		if(parameter == null)
			return;
		
		// Indicate that we should ignore item state changes while 
		// we update the panel to reflect the currently selected 
		// parameter
		ignoreEvents = true;
		transformationsListModel.clear();
		
		// Get a list of all parameters except the already-selected one
		// so that we can populate the combo box with them
		List<ConcreteParameter> allParams = new LinkedList<ConcreteParameter>();
		for(int i = 0; i < parameterTable.getRowCount(); i++)
			allParams.add((ConcreteParameter)parameterTableModel.getValueAt(i,5));
			
		baseComboBox.removeAllItems();
		// The self entry comes first and the other names follow; the stored base is then selected
		// by matching its text.
		baseComboBox.addItem(parameter.getName() + " " + NOBASE_STRING);
		if(allParams != null)
		{
			for(ConcreteParameter p : allParams)
			{
				if(p.getID().equals(parameter.getID()))
					continue;
				baseComboBox.addItem(p.getName());
			}
		}
		baseComboBox.setSelectedItem(parameter.getTransformationBase());
		
		List<ParameterTransformation> trans = parameter.getTransformations();
		// Collections.sort reorders the list object returned by getTransformations in place, using
		// ParameterTransformation's natural ordering, before it is shown.
		Collections.sort( trans );
		for(ParameterTransformation t : trans)
			transformationsListModel.addElement( t );
		ignoreEvents = false;
		
		
		String transformationBase = parameter.getTransformationBase();
		// An empty base or the self entry means the parameter transforms its own value, so
		// inclusion is forced on and locked; otherwise the stored flag is shown and can be edited.
		// Because setSelected fires the checkbox listener, the shown value is also written back to
		// the parameter.
		if(transformationBase.equals("") || transformationBase.equals(parameter.getName() + " " + NOBASE_STRING))
		{
			includeTransformedParameterCheckBox.setSelected(true);
			includeTransformedParameterCheckBox.setEnabled(false);
		}
		else
		{
			includeTransformedParameterCheckBox.setSelected(parameter.isTransformedParameterIncluded());
			includeTransformedParameterCheckBox.setEnabled(true);
		}
	}
	
	/**
	 * Replace needs both find and replace text, and every other operation needs the value field;
	 * blank input shows an error dialog and adds nothing. For Replace the argument is
	 * 'find:replace', so find 'a' with replace 'b' gives 'a:b'; otherwise it is the value text.
	 * The new item's order is the current list size, so with three items it gets 3 and lands last.
	 */
	private void addButtonAction()
	{
		if(parameter == null)
			return;
		
		ParameterTransformation.Operation operation = (ParameterTransformation.Operation)transformationComboBox.getSelectedItem();
		
		if(operation.equals(ParameterTransformation.Operation.Replace))
		{
			if(findTextField.getText().equals("") || replaceTextField.getText().equals(""))
			{
				JOptionPane.showMessageDialog(this, "You must enter values for 'Find' and 'Replace' before adding a transformation.", "Unable to add transformation", JOptionPane.ERROR_MESSAGE, new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")) );
				return;
			}
		}
		else if(valueTextField.getText().equals(""))
		{
			JOptionPane.showMessageDialog(this, "You must enter a value for the transformation.", "Unable to add transformation", JOptionPane.ERROR_MESSAGE, new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")) );
			return;
		}
		
		ParameterTransformation t = new ParameterTransformation();
		
		t.setOperation(operation);
		
		if(operation == ParameterTransformation.Operation.Replace)
			t.setArgument(findTextField.getText() + ":" + replaceTextField.getText());
		else
			t.setArgument(valueTextField.getText());
		
		int order = transformationsListModel.getSize();
		t.setOrder( order );
		
		transformationsListModel.addElement(t);
		parameter.addTransformation(t);
		
		// Resetting to index 0 (Append) fires the combo box listener, which restores the
		// value-field layout if Replace was selected.
		transformationComboBox.setSelectedIndex(0);
		
		findTextField.setText("");
		replaceTextField.setText("");
		
		valueTextField.setText("");
	}
	
	/**
	 * After removal the remaining items are renumbered from 0. The selection then moves to the row
	 * that took the removed one's place, or to the new last row when the last row was removed. For
	 * example, removing row 2 of 3 leaves rowCount 2, so row 1 is selected.
	 */
	private void removeButtonAction()
	{
		if(parameter == null)
			return;
		
		// Find the row that is selected
		int selected = transformationsList.getSelectedIndex();
		if(selected == -1)
			return;
		// Remove this transformation from the corresponding ConcreteParameter
		ParameterTransformation t = (ParameterTransformation)transformationsListModel.get(selected);
		if(t != null)
			parameter.removeTransformation(t);
		transformationsListModel.remove(selected);
		renumberTransformations();
		
		ListSelectionModel selectionModel = transformationsList.getSelectionModel();
		int rowCount = transformationsListModel.getSize();
		if(selected >= rowCount)
			selectionModel.setSelectionInterval(rowCount-1, rowCount-1);
		else
			selectionModel.setSelectionInterval(selected, selected);

	}
	
	/**
	 * Works out the base to store: the self entry, or any non-empty base while the list has no
	 * transformations, becomes an empty string. The parameter is written only when the result
	 * differs from what it holds; for example, base 'y' with an empty list stores ''.
	 */
	private void updateTransformation()
	{
		// The originally stored value
		String storedBase = parameter.getTransformationBase();
		// The currently selected value
		String currentBase = (String)baseComboBox.getSelectedItem();
		
		// If the user is wanting to apply transformations only to this parameter
		// and not to another, or if there are no transformations, 
		// set the 'base' value to a blank string
		if(	currentBase.equals(parameter.getName() + " " + NOBASE_STRING) ||		// "(self)" item is selected or
			(currentBase.length() > 0			&&										// a value is entered in the combo box
			 transformationsListModel.isEmpty()) )										// and the ConcreteParameter has no transformations
		{
			currentBase = "";
		}
		
		// Set the parameter base if it has changed
		if(!currentBase.equals(storedBase))
			parameter.setTransformationBase(currentBase);
	}
	
	/**
	 * Sets each listed transformation's order to its index, so after a removal or drag the orders
	 * run 0 to n-1 without gaps.
	 */
	private void renumberTransformations()
	{
		for(int i = 0; i < transformationsListModel.getSize(); i++)
			((ParameterTransformation)transformationsListModel.get(i)).setOrder(i);
	}
	
	/**
	 * Replace shows the find and replace fields and hangs the list below replace. Any other
	 * operation shows the single value field and hangs the list below it. validate recomputes the
	 * layout so the list's top moves.
	 */
	private void transformationChanged()
	{
		if(transformationComboBox.getSelectedItem() == ParameterTransformation.Operation.Replace)
		{
			valueLabel.setVisible(false);
			valueTextField.setVisible(false);
			
			findLabel.setVisible(true);
			findTextField.setVisible(true);
			replaceLabel.setVisible(true);
			replaceTextField.setVisible(true);
			
			layout.putConstraint(north, transformationsPane, vDist, south, replaceTextField);
		}
		else
		{
			valueLabel.setVisible(true);
			valueTextField.setVisible(true);
			
			findLabel.setVisible(false);
			findTextField.setVisible(false);
			replaceLabel.setVisible(false);
			replaceTextField.setVisible(false);
			
			layout.putConstraint(north, transformationsPane, vDist, south, valueTextField);
		}

		validate();
	}
	
	private void transformationListSelectionChanged()
	{
		// Find the row that is selected
		int selected = transformationsList.getSelectedIndex();
		if(selected == -1)
			removeButton.setEnabled(false);
		else
			removeButton.setEnabled(true);
	}
	
	/**
	 * Lets the user reorder transformations by dragging them within the list
	 */
	private class TransformationListListener implements MouseInputListener, ListSelectionListener
	{
		private final JList transformationsList;
		private final DefaultListModel transformationsListModel;
		/**
		 * Index of the row being dragged, -1 before any press. mousePressed sets it from the
		 * selection, and each reordering step moves it to the new index.
		 */
		private int clickedRow = -1;
		
		public TransformationListListener(JList transformationsList, DefaultListModel transformationsListModel)
		{
			this.transformationsList = transformationsList;
			this.transformationsListModel = transformationsListModel;
		}
		
		@Override
		public void mouseClicked(MouseEvent e){}
		@Override
		public void mousePressed(MouseEvent e)
		{
			this.clickedRow = transformationsList.getSelectedIndex();
		}
		@Override
		public void mouseReleased(MouseEvent e)
		{   
			transformationsList.setCursor( Cursor.getDefaultCursor() );		
		}

		@Override
		public void mouseEntered(MouseEvent e){}
		@Override
		public void mouseExited(MouseEvent e){}
		@Override
		public void mouseDragged(MouseEvent e)
		{
			// Each time the pointer is over a different row, the dragged item is removed and
			// reinserted there. For example, dragging row 0 over row 2 removes it and inserts it
			// at index 2, moving the former rows 1 and 2 up to 0 and 1.
			transformationsList.setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );

			// Find the row that is currently being dragged over
			int currRow = transformationsList.locationToIndex( e.getPoint() );
			// Only update the list when the currently-dragged-over row is different from when 
			// the row was first clicked
			if(currRow != this.clickedRow && currRow != -1)
			{
				// Remove the transformation that was clicked on
				ParameterTransformation t = (ParameterTransformation)transformationsListModel.get(clickedRow);
				transformationsListModel.remove(clickedRow);
				// Reinsert the transformation at the position of the dragged row
				transformationsListModel.insertElementAt(t, currRow);
				// Only the list model is reordered; renumberTransformations then rewrites each
				// item's order field.
				renumberTransformations();
				// The clicked row is now at currRow, so set it as the clicked row
				clickedRow = currRow;
			}
		}
		@Override
		public void mouseMoved(MouseEvent e){}
		
		@Override
		public void valueChanged(ListSelectionEvent lse)
		{
			// Forwards settled selection changes so that Remove's enabled state follows the
			// selection.
			if(!lse.getValueIsAdjusting())
				transformationListSelectionChanged();
		}
		
	}
	
	static final long serialVersionUID = 1L;
	
	private JLabel transformationLabel, findLabel, replaceLabel, valueLabel, baseLabel;
	
	private JCheckBox includeTransformedParameterCheckBox;
	
	private JScrollPane transformationsPane;
	private JList transformationsList;
	private DefaultListModel transformationsListModel;
	
	private JComboBox transformationComboBox;
	private DefaultComboBoxModel transformationComboBoxModel;
	private JComboBox baseComboBox;
	
	private JTextField valueTextField, findTextField, replaceTextField;
	
	private JButton addButton, removeButton;
	
	private SpringLayout layout;
	
	/**
	 * Parameter being edited. The add and remove actions and the combo box and checkbox listeners
	 * skip their work while it is null.
	 */
	private ConcreteParameter parameter;
	private JTable parameterTable;
	private AbstractTableModel parameterTableModel;
	
	/**
	 * Suffix of the first base combo box item, giving for example 'x (self)'; choosing that item
	 * stores an empty base.
	 */
	private final String NOBASE_STRING = "(self)";
}
