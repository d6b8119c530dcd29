/*
 * Provides a Swing panel for editing the ordered list of transformations of a TransformerModule
 * and choosing the module's output type. Edits go into a working copy, tmpTransformations, which
 * is kept row-for-row in step with the table model. The drag listener and the add and remove
 * buttons change both together, and the table and selection listeners react to those changes. The
 * ignoreEvents flag stops these listeners from reacting while rows are changed in code. Only
 * okEditAction writes the copy back to the module. tabActivated loads input parameters from the
 * dialog's parameter tab and rebuilds the table.
 */
package ui.gui.panels;

import data.module.TransformerModule;
import data.parameter.ConcreteParameter;
import data.transformation.Transformation;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.dialogs.EditModuleDialog;
import ui.gui.javazui.ImageManager;
import ui.gui.table.TransformationTableModel;

public class TransformationsPanel extends JPanel implements ModuleEditor {
	static final long serialVersionUID = 1L;

	private final TransformerModule module;
	private final JDialog parentDialog;

	private EditTransformationPanel editPanel;
	private JTable transformationTable;
	private TransformationTableModel transformationTableModel;
	private JScrollPane transformationScrollPane;
	private JButton addButton;
	private JButton removeButton;
	private JLabel outputTypeLabel;
	private JComboBox outputTypeComboBox;
	private DefaultComboBoxModel outputTypeModel;
	
	/**
	 * Input parameters gathered by tabActivated; null until that method has run at least once.
	 */
	private List<ConcreteParameter> allInputs;
	
	/**
	 * Set while this class changes the table or its selection itself, so the listeners skip those
	 * changes and do not treat them as user edits.
	 */
	private boolean ignoreEvents;
	
	/**
	 * Working copy of the module's transformations; entry i must always describe table row i,
	 * because every listener indexes this list with table row numbers.
	 */
	private final List<Transformation> tmpTransformations;
	
	private SpringLayout layout;
	private final int dist = 5;
	private final int vDist = 8;
	private final int panelMargin = 20;
	
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	
	/**
	 * The copy is taken here, but the constructor adds no table rows itself; rows come from
	 * populateTransformations, which tabActivated calls. Listeners are attached last so that
	 * building the components fires none of them.
	 */
	public TransformationsPanel(JDialog parent, TransformerModule module) {
		parentDialog = parent;
		this.module = module;

		tmpTransformations = new LinkedList<>();
		tmpTransformations.addAll(module.getTransformations());
		
		initComponents();
		initLayout();
		initListeners();
	}
	
	private void initComponents() {
		transformationTableModel = new TransformationTableModel();

		transformationTable = new JTable(transformationTableModel) {
			static final long serialVersionUID = 1L;

			@Override
            public String getToolTipText(MouseEvent e) {
				// Builds the tip from the type in column 0 and the described value in column 1,
				// for example "Append foo." The placeholder type gets a prompt instead.
				Point point = e.getPoint();
				int row = rowAtPoint(point);
				Object type = getValueAt(row, 0);
				Object description = getValueAt(row, 1);
				
				if( type.equals("[ Select One ]") )
					return "Please select a type of transformation.";
				
				return type + " " + description + ".";
            }
		};

		// The choice made here is passed by the table model listener to Transformation.create. "[
		// Select One ]" serves as the placeholder, and the listeners compare against it to hide
		// the edit panel.
		JComboBox combo = new JComboBox();
		combo.addItem("[ Select One ]");
		combo.addItem("Append");
		combo.addItem("Insert");
		combo.addItem("Replace");
		combo.addItem("Substring");
		TableColumnModel model = transformationTable.getColumnModel();
		model.getColumn(0).setCellEditor(new DefaultCellEditor(combo));

		transformationTable.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

		TableColumnModel transformationColumnModel = transformationTable.getColumnModel();
		TableColumn typeColumn = transformationColumnModel.getColumn(0);
		typeColumn.setPreferredWidth(80);
		typeColumn.setMaxWidth(80);
		
		transformationScrollPane = new JScrollPane(transformationTable);
		transformationScrollPane.setPreferredSize(new Dimension(300, 120));	
		transformationScrollPane.setBorder(BorderFactory.createTitledBorder("Active Transformations"));
		transformationScrollPane.setBackground(getBackground());
		
		addButton = ComponentFactory.button("Add");
		removeButton = ComponentFactory.button("Remove");
		addButton.setIcon(new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/add.png")));
		removeButton.setIcon(new ImageIcon(ImageManager.getInstance().getImage("ui/gui/graphics/icons/remove.png")));
		
		// Both buttons are sized from the Remove button's preferred size so they match; Remove
		// gets 20 extra pixels on Windows and 10 elsewhere.
		Dimension prefSize = removeButton.getPreferredSize();
		addButton.setPreferredSize(new Dimension(prefSize.width + 10, prefSize.height));
		if( Constants.isWindows )
			removeButton.setPreferredSize(new Dimension(prefSize.width + 20, prefSize.height));
		else
			removeButton.setPreferredSize(new Dimension(prefSize.width + 10, prefSize.height));
		
		removeButton.setEnabled(false);
		
		outputTypeLabel = ComponentFactory.label("Output type:");
		outputTypeModel = new DefaultComboBoxModel();
		outputTypeModel.addElement("Directory");
		outputTypeModel.addElement("File");
		outputTypeModel.addElement("Number");
		outputTypeModel.addElement("String");
		outputTypeComboBox = ComponentFactory.combobox(outputTypeModel);
		outputTypeComboBox.setSelectedItem("String");
		// Capping the size at the preferred size stops SpringLayout from stretching the combo box.
		outputTypeComboBox.setMaximumSize(outputTypeComboBox.getPreferredSize());
		
		// Stays hidden until a row with a real transformation type is selected.
		editPanel = new EditTransformationPanel(this);
		editPanel.setVisible(false);
	}
	
	private void initLayout() {
		layout = new SpringLayout();
		setLayout(layout);

		add(transformationScrollPane);
		layout.putConstraint(north, transformationScrollPane, panelMargin, north, this);
		// Anchors the table 20 px inside each side edge of the panel, so it widens and narrows
		// with the dialog.
		layout.getConstraints(transformationScrollPane).setConstraint(east, Spring.sum(Spring.constant(-panelMargin),layout.getConstraint(east,this)));
		layout.getConstraints(transformationScrollPane).setConstraint(west, Spring.sum(Spring.constant(panelMargin),layout.getConstraint(west,this)));
		
		add(addButton);
		layout.putConstraint(north, addButton, vDist, south, transformationScrollPane);
		layout.putConstraint(west, addButton, dist, west, transformationScrollPane);

		add(removeButton);
		layout.putConstraint(north, removeButton, 0, north, addButton);
		layout.putConstraint(west, removeButton, dist, east, addButton);
		
		add(outputTypeComboBox);
		layout.putConstraint(east, outputTypeComboBox, 0, east, transformationScrollPane);
		layout.putConstraint(north, outputTypeComboBox, dist, south, transformationScrollPane);
		
		add(outputTypeLabel);
		// A negative gap places the label's right edge 5 px left of the combo box.
		layout.putConstraint(east, outputTypeLabel, -dist, west, outputTypeComboBox);
		layout.putConstraint(north, outputTypeLabel, 0, north, outputTypeComboBox);
		
		add(editPanel);
		// The edit panel fills the space below the buttons, 25 px from the east edge and 20 px
		// from the bottom.
		layout.getConstraints(editPanel).setConstraint(east, Spring.sum(Spring.constant(-panelMargin-5),layout.getConstraint(east,this)));
		layout.getConstraints(editPanel).setConstraint(south, Spring.sum(Spring.constant(-panelMargin),layout.getConstraint(south,this)));
		layout.putConstraint(north, editPanel, 4, south, addButton);
		layout.putConstraint(west, editPanel, 25, west, this);
		
		editPanel.validate();
		validate();			
	}
	
	private void initListeners() {
		// listener for table model
		transformationTableModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				if(ignoreEvents)
					return;

				// Inserts and deletes are ignored here because the add, remove and drag handlers
				// already keep tmpTransformations in step.
				if(e.getType() != TableModelEvent.UPDATE)
					return;

				int row = e.getFirstRow();
				if(row == -1)
					return;

				String type = (String)transformationTableModel.getValueAt(row, 0);
				// A new transformation is created only when the type really changes, which
				// discards the old one's settings. updateTransformationTable then rewrites the
				// description column while ignoreEvents is set, so that rewrite does not run this
				// listener again.
				if(!tmpTransformations.get(row).getType().equals(type)) {
					tmpTransformations.set(row, Transformation.create(type));
					updateTransformationTable();
					editPanel.setVisible(!type.equals("[ Select One ]"));
					editPanel.updateLayout(type);
				}
			}
		});
		
		// drag rows in the table to reorder the transformations
		MouseInputAdapter transormationTableMouseInputListener = new MouseInputAdapter() {
			// Row currently being dragged; it moves with the pointer so that each step shifts the
			// row by one place.
			private int clickedRow;

            @Override
			public void mousePressed(MouseEvent me) {
                clickedRow = transformationTable.rowAtPoint(me.getPoint());
            }
        
            @Override
			public void mouseReleased(MouseEvent me) {
                transformationTable.setCursor(Cursor.getDefaultCursor());
            }
        
            @Override
			public void mouseDragged(MouseEvent e) {
            	transformationTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                
                int currRow = transformationTable.rowAtPoint(e.getPoint());
                // For example, pressing on row 0 and dragging onto row 2 first moves the entry
                // from index 0 to 1 when the pointer crosses row 1, then to 2. Each step updates
                // the list and the table together, and clickedRow follows along.
                if( currRow != clickedRow && currRow != -1) {
                	Transformation t = tmpTransformations.remove(clickedRow);
                	tmpTransformations.add(currRow, t);

                	// The cell values are read before removeRow, which deletes them.
                	String type = (String)transformationTable.getValueAt(clickedRow, 0); 
                	String value = (String)transformationTable.getValueAt(clickedRow, 1);
                	// The remove and insert would otherwise reach the selection and model
                	// listeners halfway through the move.
                	ignoreEvents = true;
                	transformationTableModel.removeRow(clickedRow);
                	transformationTableModel.insertRow(currRow, new Object[]{type, value});
                	ignoreEvents = false;

                	clickedRow = currRow;
                }
            }
        };
        transformationTable.addMouseListener(transormationTableMouseInputListener);
        transformationTable.addMouseMotionListener(transormationTableMouseInputListener);
		
		// table selection listener
		ListSelectionModel selModel = transformationTable.getSelectionModel();
		selModel.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				if(ignoreEvents)
					return;
				
				// Waits for the final selection of a mouse gesture instead of acting on each
				// intermediate one.
				if(lse.getValueIsAdjusting())
					return;

				// enable/disable remove button
				removeButton.setEnabled(transformationTable.getSelectedRow() != -1);

				int row = transformationTable.getSelectedRow();
				if(row > -1) {
					String type = (String)transformationTable.getValueAt(row, 0);
					editPanel.setVisible(!type.equals("[ Select One ]"));
					editPanel.updateLayout(type);
				} else
					editPanel.setVisible(false);
			}
		});
		
		// button action listeners
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The placeholder is added to both the list and the table. Selecting the new last
				// row then runs the selection listener, which keeps the edit panel hidden because
				// the type is still the placeholder.
				tmpTransformations.add(Transformation.create("[ Select One ]"));
				transformationTableModel.addRow(new String[] {"[ Select One ]", ""});
				transformationTable.setRowSelectionInterval(transformationTable.getRowCount()-1, transformationTable.getRowCount()-1);
			}
		});
		
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				int row = transformationTable.getSelectedRow();
				if(row > -1) {
					transformationTableModel.removeRow(row);
					tmpTransformations.remove(row);
				}
			}
		});
	}

	/**
	 * Rebuilds every row from tmpTransformations. With preserveSelection, the old selected index
	 * is kept only if it still exists: if row 3 was selected and only 2 rows remain, nothing is
	 * selected.
	 */
	public void populateTransformations(boolean preserveSelection) {
		int selected = transformationTable.getSelectedRow();
		
		transformationTableModel.clearAllRows();
		transformationTable.clearSelection();
		
		ignoreEvents = true;
		for(Transformation t : tmpTransformations)
			transformationTableModel.addRow(new String[] { t.getType(), t.getDescribedValue()});
		
		if(preserveSelection && (selected != -1) && (transformationTable.getRowCount() > selected) )
			transformationTable.setRowSelectionInterval(selected, selected);
		
		ignoreEvents = false;
		
		// update the edit panel for the current selection
		int selectedRow = transformationTable.getSelectedRow();
		// The edit panel is refreshed with the selected type, or with null when nothing is
		// selected.
		if(selectedRow != -1)
			editPanel.updateLayout((String)transformationTable.getValueAt(selectedRow, 0));
		else
			editPanel.updateLayout(null);
		
		// repaint table
		transformationTable.repaint();
	}

	/**
	 * Rewrites only the description column from each transformation and leaves the type column as
	 * it is. This relies on the table having at least as many rows as the list.
	 */
	public void updateTransformationTable() {
		ignoreEvents = true;
		for(int i = 0; i < tmpTransformations.size(); i++) {
			Transformation t = tmpTransformations.get(i);
			transformationTableModel.setValueAt(t.getDescribedValue(), i, 1);
		}
		ignoreEvents = false;
	}

	/**
	 * Returns the object held in the working copy itself, so changes made to it are what
	 * okEditAction later commits.
	 */
	public Transformation getSelectedTransformation() {
		int index = transformationTable.getSelectedRow();
		if(index != -1)
			return tmpTransformations.get(index);
		else
			return null;
	}
	
	public boolean preOkEditAction() {
		return true;
	}

	/**
	 * Replaces the module's transformations with the working copy in its current order, then
	 * stores the chosen output type string.
	 */
	public void okEditAction() {
		module.clearTransformations();
		module.addTransformations(tmpTransformations);
		module.setOutputParameterType((String)outputTypeComboBox.getSelectedItem());
	}

	public void cancelEditAction() {
	}    

	/**
	 * Requires the parent to be an EditModuleDialog whose panel 1 is an
	 * EditTransformerParametersPanel; otherwise the casts throw ClassCastException. Only input
	 * parameters are kept.
	 */
	public void tabActivated() {
		ignoreEvents = true;
		
		// get all input parameters
		EditTransformerParametersPanel ppanel = (EditTransformerParametersPanel)((EditModuleDialog)parentDialog).getPanel(1);
		allInputs = new LinkedList<ConcreteParameter>();
		for(ConcreteParameter param : ppanel.getParameters())
			if(param.isInput())
				allInputs.add(param);
		
		// set output type
		outputTypeComboBox.setSelectedItem(module.getOutputParameter().getParameterType());
		
		populateTransformations(true);
		ignoreEvents = false;
	}

	/**
	 * Returns null until tabActivated has run.
	 */
	public List<ConcreteParameter> getAllInputs() {
		return allInputs;
	}
}
