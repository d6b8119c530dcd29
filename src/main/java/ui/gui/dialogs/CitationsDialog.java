package ui.gui.dialogs;

import data.Citation;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputListener;
import javax.swing.table.DefaultTableModel;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.panels.EditInfoModulePanel;

import util.NativeCalls;

/**
 * Used to edit the citations in a specific EditInfoModulePanel.
 * 
 */
@SuppressWarnings("serial")
public class CitationsDialog extends JDialog {
	/** The citations to edit. */
	private List<Citation> citations;
	
	/** The original citation list. It is only replaced with the edited 
	 * citations when the OK option is selected. */
	private List<Citation> orginalCitations;
	
	/** The dialog's parent. */
	private JDialog parent;
	
	/** The EditInfoModulePanel whose citations are being edited. */
	private EditInfoModulePanel editModulePanel;
	
	/** The Spring Layout for the CitationsDialog's panel. */
	private SpringLayout layout;
	
	/** The dialog's main panel. */
	private JPanel panel;
	
	/** The index of the column containing the citation text. */
	public static final int CITATION_TEXT = 0;
	
	/** The table model for the citations table. */
	private DefaultTableModel citationTableModel;
	
	/** The citations table. */
	private JTable citationTable;
	
	/** The citations table's scroll pane. */
	private JScrollPane citationTableScrollPane;
	
	/** The add button. Used to add a row to the citation table. */
	private JButton addButton;
	
	/** The remove button. Used to remove a row from the citation table. */
	private JButton removeButton;
	
	/** The citation text area. Used to view or edit the text in a citation 
	 * table row. */
	private JTextArea citationTextArea;
	
	/** The citation text area's scroll pane. */
	private JScrollPane citationScrollPane;

	/** The OK button. Used to accept changes and close the dialog. */
	private JButton okButton;
	
	/** The cancel button. Used to reject changes and close the dialog. */
	private JButton cancelButton;
	
	/** The help button. Used to open the help webpage for this dialog. */
	private JButton helpButton;

	/** The gap distance between the components. */
	private final int dist = 5;

	/** The gap distance between components on different rows. */
	private final int vDist = 8;
	
	/** The gap between the panel and the main dialog window. */
	private final int panelMargin = 20;
	
	/** Static string used to set a layout constraint to the west. */
	private final String west = "West";
	
	/** Static string used to set a layout constraint to the east. */
	private final String east = "East";
	
	/** Static string used to set a layout constraint to the north. */
	private final String north = "North";
	
	/** Static string used to set a layout constraint to the south. */
	private final String south = "South";
	
	/** The default value of a newly created citation. */
	private static final String newCitationText = "New Citation";
	
	/** Instruction text displayed in the citation text area when no citation is 
	 * being viewed. */
	private static final String instructionText = "Feel free to write citations in any format you wish. "
			+ "Citations with Digital Object Identifiers(DOI) and PubMed Identifiers will be feature "
			+ "with a link.\n\nDOI Example:\n10.1016/S1053-8119(03)00185-X\nPubMed Example:\nPMID: 12880830";
	
	/** Used by Java in serialization. */
	static final long serialVersionUID = 1;
	
	/**
	 * Creates a new CitationsDialog.
	 * @param parent The CitationDialog's parent.
	 * @param emp The EditInfoModulePanel whose citations are being edited.
	 * @param citations The citations to edit.
	 */
	public CitationsDialog(JDialog parent, EditInfoModulePanel emp, List<Citation> citations){
		// The dialog is modal, so the final setVisible(true) in this constructor blocks until the
		// dialog is disposed. That is why every init and populate step runs before it.
		super(parent, true);
		this.parent=parent;
		this.editModulePanel = emp;
		// Rows are filled from clones, so nothing here changes the caller's Citation objects.
		// Cancel therefore leaves the caller's list exactly as it was.
		this.citations = new LinkedList<Citation>();
		if(citations!=null) {
			for(Citation c : citations) {
				this.citations.add(c.clone());
			}
		}
		// This keeps the caller's own list by reference. okAction clears and refills this same
		// list in place, which is how the result reaches the caller.
		orginalCitations = citations;
		setPreferredSize(new Dimension(800,250));
		initComponents();
		initLayout();
		initListeners();
		populateData();
		setVisible(true);
	}

	/**
	 * Creates the dialog and its components.
	 */
	private void initComponents() {
		setTitle("Citations");
		panel = new JPanel();
		citationTableModel = new DefaultTableModel(){
			static final long serialVersionUID = 1;
			// Cells can't be edited directly. Text only changes through the text area below, whose
			// key listener writes it back into the selected row.
			public boolean isCellEditable(int row, int column){
				return false;
			}
		};
		citationTableModel.addColumn("Citations");
		citationTable = new JTable(citationTableModel);
		citationTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Lifting the max width lets the single column stretch with the scroll pane.
		citationTable.getColumnModel().getColumn(CITATION_TEXT).setMaxWidth(Short.MAX_VALUE);
		citationTable.getColumnModel().getColumn(CITATION_TEXT).setPreferredWidth(200);
		citationTableScrollPane = new JScrollPane(citationTable);
		citationTableScrollPane.setPreferredSize(new Dimension(200,100));
		removeButton = ComponentFactory.button("Remove");
		removeButton.setEnabled(false);
		addButton = ComponentFactory.button("Add");
		// Add and Remove are stacked in one column, so they share a width.
		addButton.setPreferredSize(removeButton.getPreferredSize());
		citationTextArea = ComponentFactory.textarea();
		citationTextArea.setLineWrap(true);
		citationTextArea.setWrapStyleWord(true);
		citationScrollPane = new JScrollPane(citationTextArea);
		citationScrollPane.setPreferredSize(new Dimension(200,100));
		cancelButton = ComponentFactory.button("Cancel");
		okButton = ComponentFactory.button("OK");
		okButton.setPreferredSize(cancelButton.getPreferredSize());
		helpButton = ComponentFactory.button("Help");
		helpButton.setPreferredSize(cancelButton.getPreferredSize());
		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Initializes the layout of the citation dialog.
	 */
	private void initLayout() {
		layout = new SpringLayout();
		panel.setLayout(layout);
		getContentPane().add(panel);
		panel.add(citationTableScrollPane);
		layout.putConstraint(north, citationTableScrollPane
				, panelMargin, north, panel);
		layout.putConstraint(west, citationTableScrollPane
				, panelMargin, west, panel);
		panel.add(addButton);
		layout.putConstraint(west, addButton, dist, east, citationTableScrollPane);
		layout.putConstraint(north, addButton, 0, north, citationTableScrollPane);
		panel.add(removeButton);
		layout.putConstraint(west, removeButton, 0, west, addButton);
		layout.putConstraint(north, removeButton, vDist, south, addButton);
		panel.add(citationScrollPane);
		// Tying the text area's bottom to the table's bottom gives both the same height.
		layout.getConstraints(citationScrollPane).setConstraint(south, layout.getConstraint(south, citationTableScrollPane));
		layout.putConstraint(north, citationScrollPane, 0, north, addButton);
		layout.putConstraint(west, citationScrollPane, dist, east, addButton);
		// The edit area stays disabled until a row is selected; citationTableRowChanged toggles
		// it.
		displayEditArea(false);
		panel.add(okButton);
		panel.add(cancelButton);
		layout.putConstraint(north, okButton, vDist, south, citationScrollPane);
		layout.putConstraint(north, cancelButton, vDist, south, citationScrollPane);
		// Button order follows the platform. On Windows, Cancel is rightmost with OK to its left;
		// elsewhere, OK is rightmost.
		if(Constants.isWindows){
			layout.putConstraint(east, cancelButton, 0, east, citationScrollPane);
			layout.putConstraint(east, okButton, -dist, west, cancelButton);
		}else{
			layout.putConstraint(east, okButton, 0, east, citationScrollPane);
			layout.putConstraint(east, cancelButton, -dist, west, okButton);
		}
		panel.add(helpButton);
		layout.putConstraint(north, helpButton, vDist, south, citationScrollPane);
		layout.putConstraint(west, helpButton, 0, west, citationTableScrollPane);
		// The panel's size comes from its contents: a 20 px margin past the OK button and past the
		// text area.
		layout.putConstraint(south, panel, panelMargin, south, okButton);
		layout.putConstraint(east, panel, panelMargin, east, citationScrollPane);
		validate();
		pack();
	}

	/**
	 * Creates the action listeners for the citation dialog's components.
	 */
	private void initListeners() {
		// One listener handles selection changes, row presses and drag-to-reorder.
		CitationTableListener listener = new CitationTableListener(citationTable, citationTableModel, this);
		citationTable.getSelectionModel().addListSelectionListener(listener);
		citationTable.addMouseListener(listener);
		citationTable.addMouseMotionListener(listener);
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				cancelAction();
			}
		});
		okButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				okAction();
			}
		});
		helpButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				helpAction();
			}
		});
		addButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				addAction();
			}
		});
		removeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				removeAction();
			}
		});
		citationTextArea.addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent e){
				// Each key release copies the whole text area into the selected row, so the table
				// mirrors the edit as it is typed.
				int selectedRow = citationTable.getSelectedRow();
				citationTableModel.setValueAt(citationTextArea.getText(), selectedRow, CITATION_TEXT);
			}
		});
		citationTextArea.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e){
				citationTextArea.setForeground(Color.BLACK);
				// Both the instruction text and the default "New Citation" text count as
				// placeholders, so focusing clears them for typing.
				if(citationTextArea.getText().equals(instructionText) 
						|| citationTextArea.getText().equals(newCitationText)){
					citationTextArea.setText("");
				}
			}
			public void focusLost(FocusEvent e){
				// Blank text shows the gray instructions again. Only the text area changes; the
				// row keeps whatever the key listener last wrote.
				if(citationTextArea.getText().trim().equals("")){
					citationTextArea.setText(instructionText);
					citationTextArea.setForeground(Color.gray);
				}
			}
		});
	}
	
	/**
	 * Closes the dialog.
	 */
	private void cancelAction() {
		dispose();
	}

	/**
	 * Sets the citations of the instance of the EditInfoModulePanel 
	 * being edited to the edited citations and the closes the dialog.
	 */
	private void okAction() {
		// The list is rebuilt from the table in row order, so drags, adds and removals all show
		// up. Rows that are blank or hold placeholder text are dropped. For example, rows "A",
		// "New Citation" and "  " yield only "A". The comparison trims the text, but the stored
		// text is not trimmed.
		orginalCitations.clear();
		for(int i=0; i<citationTableModel.getRowCount(); i++){
			String citationText = (String) citationTableModel.getValueAt(i, CITATION_TEXT);
			if(!citationText.trim().equals(instructionText) 
					&& !citationText.trim().equals(newCitationText) 
					&& !citationText.trim().equals("")){
				Citation citation = new Citation(citationText);
				orginalCitations.add(citation);
			}
		}
		// The panel re-reads the same list that was just refilled.
		editModulePanel.populateCitations();
		dispose();
	}
	
	/**
	 * Opens the help webpage for this dialog.
	 */
	private void helpAction() {
		NativeCalls.openBrowser(Constants.getHelpURL(this));
	}
	
	/**
	 * Adds a citation after the selected citation row, or at the end of the citation
	 * table if not selected row exits. The added row is set to the selected row.
	 */
	private void addAction() {
		int selectedRow = citationTable.getSelectedRow();
		// The new row goes right after the selected one. For example, with row 2 selected it is
		// inserted at 3 and becomes the selection. The selection listener then shows the
		// instruction text for it.
		if(selectedRow!=-1){
			citationTableModel.insertRow(selectedRow + 1, new Object[]{newCitationText});
			citationTable.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
		}else{
			citationTableModel.addRow(new Object[]{newCitationText});
			int lastRow = citationTableModel.getRowCount() - 1;
			citationTable.setRowSelectionInterval(lastRow, lastRow);
		}
	}
	
	/**
	 * Removes the selected row from the citation table.
	 */
	private void removeAction() {
		int selectedRow = citationTable.getSelectedRow();
		// With no selection there is nothing to remove.
		if(selectedRow==-1) return;
		citationTableModel.removeRow(selectedRow);
	}
	
	/**
	 * Adds citations to the citation table.
	 */
	private void populateData() {
		for(Citation citation : citations){
			citationTableModel.addRow(new Object[]{citation.getCitationText()});
		}
	}
	
	/**
	 * Sets whether the citation editor panel (identified by the 
	 * citationScrollPane and citationTextArea) is enabled or disabled.
	 * @param display Set to <i>true</i> for the panel to be enabled and to 
	 * <i>false</i> for the panel to be disabled.
	 */
	private void displayEditArea(boolean display) {
		citationScrollPane.setEnabled(display);
		citationTextArea.setEnabled(display);
	}
	
	/**
	 * Activated when the selection in the citation table has changed. When a row
	 * is selected, the edit area is enabled and the selected citation text is made 
	 * viewable in the edit area. Otherwise, the edit area will be disabled.
	 */
	public void citationTableRowChanged(){
		int selectedRow = citationTable.getSelectedRow();
		// -1 means no row is selected.
		if(selectedRow==-1){
			displayEditArea(false);
			citationTextArea.setText("");
			removeButton.setEnabled(false);
		}else{
			String citationText = (String) citationTableModel.getValueAt(selectedRow, CITATION_TEXT);
			displayEditArea(true);
			removeButton.setEnabled(true);
			// Placeholder and blank rows are shown as gray instructions, so the focus listener
			// will clear them on entry.
			if(citationText.trim().equals("") 
					|| citationText.equals(instructionText) 
					|| citationText.equals(newCitationText)){
				citationTextArea.setText(instructionText);
				citationTextArea.setForeground(Color.gray);
			}else{
				citationTextArea.setText(citationText);
				citationTextArea.setForeground(Color.BLACK);
			}
		}
	}

	/**
	 * Listens for citation table selection changes and responds to drag actions 
	 * by dragging the selected row.
	 */
	public class CitationTableListener implements MouseInputListener, ListSelectionListener {
		/** The table being listened to. */
		private JTable citationTable;
		
		/** The model that stores the citation data. */
		private DefaultTableModel tableModel;
		
		/** The CitationsDialog that owns this CitationTableListener. */
		private CitationsDialog owner;
		
		/** The row that was clicked when a drag action has begun. */
		private int clickedRow;
		
		/**
		 * Creates a new CitationTableListener
		 * @param citationTable The JTable being listened to.
		 * @param tableModel The DefaultTableModel that stores the citation data.
		 * @param owner The CitationsDialog that owns this CitationTableListener.
		 */
		public CitationTableListener(JTable citationTable, DefaultTableModel tableModel, CitationsDialog owner){
			this.citationTable = citationTable;
			this.tableModel = tableModel;
			this.owner = owner;
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent) */
		@Override
		public void mouseClicked(MouseEvent e) {
			
		}

		/* (non-Javadoc)
		 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent) */
		@Override
		public void mousePressed(MouseEvent e) {
			// rowAtPoint gives -1 outside any row, and mouseDragged then ignores the drag.
			clickedRow = citationTable.rowAtPoint(e.getPoint());
		}

		/* (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent) */
		@Override
		public void mouseReleased(MouseEvent e) {
			citationTable.setCursor(Cursor.getDefaultCursor());
		}

		/* (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent) */
		@Override
		public void mouseEntered(MouseEvent e) {
			
		}

		/* (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent) */
		@Override
		public void mouseExited(MouseEvent e) {
			
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent) */
		@Override
		public void mouseDragged(MouseEvent e) {
			citationTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			int currRow = citationTable.rowAtPoint(e.getPoint());
			// The row moves one step each time the pointer enters another row. Removing first and
			// then inserting at currRow works in both directions. For example, pressing row 0 and
			// dragging onto row 2 moves it to index 2, and the others shift up.
			if(currRow!=clickedRow && currRow!=-1 && clickedRow!=-1){
				String text = (String) tableModel.getValueAt(clickedRow, CITATION_TEXT);
				tableModel.removeRow(clickedRow);
				tableModel.insertRow(currRow, new Object[]{text});
				// The row being dragged has a new row value now
				clickedRow = currRow;
			}
		}

		/* (non-Javadoc)
		 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent) */
		@Override
		public void mouseMoved(MouseEvent e) {
			
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent) */
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Intermediate events during a mouse selection are skipped, so the edit area refreshes
			// once the selection settles.
			if(!e.getValueIsAdjusting()){
				owner.citationTableRowChanged();
			}
		}
	}
}
