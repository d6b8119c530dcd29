/*
 * Edits the access-related server settings held in a string map: server admins, guest access and
 * its mapped user, directory access restrictions, path validation, per-user and per-group job
 * caps, and the per-user workflow limit. The constructor builds the widgets, lays them out with
 * SpringLayout, wires listeners and then copies map values into the widgets through populateData.
 * Saving takes two calls in order: preSavePreferences validates both tables and rebuilds darList,
 * ugList and the guest caps, returning false on bad input; savePreferences then writes widget
 * states and those lists back into the same map. Double-clicking a restriction row opens
 * EditDARDialog, and updateDAR later replaces the row remembered in selectedRowToEdit.
 */
package server.config;

import data.PreferencesConstants;

import execution.userManagement.UserGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import pipeline.Preferences;

import server.util.DirAccessRestriction;

import ui.gui.ComponentFactory;

@SuppressWarnings("serial")
public class AccessPanel extends JPanel implements ServerConfigurer {
	final static long serialVersionUID = 1L;
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	/**
	 * Pixel gaps shared by the SpringLayout constraints: the outer margin, the horizontal gap
	 * between neighbours and the vertical gap between rows.
	 */
	private final int panelMargin = 20;
	private final int dist = 5;
	private final int vDist = 8;
	private final String separateByCommaToolTip = "Separate multiple entries by comma";
	
	/**
	 * Held by reference: populateData reads it and savePreferences writes into this same map
	 * object, so the caller's map receives the saved values.
	 */
	private Map<String, String> prefMap;
	/**
	 * Filled from the restriction XML in populateData, rebuilt from the table rows by
	 * preSavePreferences, and serialized by savePreferences.
	 */
	private List<DirAccessRestriction> darList;
	/**
	 * Filled from the user-group XML in populateData, rebuilt from the group table by
	 * preSavePreferences, and serialized by savePreferences only while user management is checked.
	 */
	private List<UserGroup> ugList;
	
	private JLabel serverAdminsLabel;
	private JTextField serverAdminsTextField;
	
	private JLabel dirAccessControlLabel;
	private JTable dacTable;
	private DACTableModel dacTableModel;
	private JScrollPane dacScrollPane;
	private JButton removeDACButton, addDACButton;
	
	private JLabel validationDirLabel;
	private JCheckBox validationNfsCheckbox;
	private JLabel validationSpecifiedLabel;
	private JTextField validationSpecifiedTextField;
	/**
	 * Row index recorded when a restriction row is double-clicked; updateDAR replaces this row.
	 * Starts at 0.
	 */
	private int selectedRowToEdit;
	/**
	 * Stays false until tabActivated copies the flag from the GeneralPanel, so the mapped-guest
	 * controls stay hidden before that.
	 */
	private boolean usingPrivelegeEscalation;
	
	private JCheckBox enableGuestsCheckbox;
	private JLabel mappedGuestUserLabel;
	private JTextField mappedGuestUserTextField;
	private JLabel mappedGuestUserDescriptionLabel;
	
	private JLabel userManagementLabel;
	private JCheckBox userManagementCheckbox;
	private JLabel userManagementPercentLabel1;
	private JSpinner userManagementPercentSpinner;
	private SpinnerNumberModel userManagementPercentModel;
	private JLabel userManagementPercentLabel2;
	
	private JLabel userGroupManagementLabel;
	private JTable ugTable;
	private UGTableModel ugTableModel;
	private JScrollPane ugScrollPane;
	private JButton removeUGButton, addUGButton;
	
	private JLabel workflowManagementLabel;
	private JCheckBox workflowManagementCheckbox;
	private JLabel workflowManagementDetailLabel;
	private JSpinner workflowManagementSpinner;
	private SpinnerNumberModel workflowManagementModel;
	
	/**
	 * Group cap and per-user cap for the Guests group, written to the guest cap keys by
	 * savePreferences. populateData sets them from the map only when no Guests group came from the
	 * XML and both values are positive; preSavePreferences overwrites them from any row named
	 * Guests.
	 */
	private int guestsCap;
	private int guestsLimit;
    
	/**
	 * These strings are both the combo-box choices in the unit columns and the markers that
	 * populateData and preSavePreferences translate to and from the UserGroup percent and reserved
	 * flags by equals, so both directions depend on the same text.
	 */
	private static final String CAP_GROUP_PERCENT  = "% of available slots";
	private static final String CAP_USER_PERCENT   = "% of group cap";
	private static final String CAP_NUMBER         = "Number of slots";
	private static final String CAP_NUMBER_RESERVED= "Number of slots (reserved)";
    
	private Frame parent;

	/**
	 * Order matters: initLayout and initListeners use the widgets created by initComponents, and
	 * populateData runs last so the listeners already react to the checkbox states it sets.
	 */
	public AccessPanel(Frame owner, Map<String, String> settings) {
		parent = owner;
		prefMap = settings;
		initComponents();
		initLayout();
		initListeners();
		populateData();
	}
	
	private void initComponents() {
		// The admin list is stored as typed, with entries separated by commas; the panel does not
		// split it.
		serverAdminsLabel=ComponentFactory.label("<html><b>Server Admins:</b>  (separate multiple entries by comma)</html>");
		serverAdminsTextField=ComponentFactory.textfield(20);
		serverAdminsTextField.setToolTipText(separateByCommaToolTip);
		
		dirAccessControlLabel=ComponentFactory.label("<html><b>Directory Access Restrictions </b></html>");
		
		enableGuestsCheckbox=ComponentFactory.checkbox("<html><b>Enable Guest Access</b></html>");
		mappedGuestUserLabel=ComponentFactory.label("Mapped guest user:");
		mappedGuestUserDescriptionLabel=ComponentFactory.label("<html><i>(When using privelege escalation, a mapped username is required so pipeline " +
				"can use it on behalf of guests).</i></html>");
		mappedGuestUserTextField=ComponentFactory.textfield(8);
		mappedGuestUserLabel.setVisible(false);
		mappedGuestUserTextField.setVisible(false);
		mappedGuestUserDescriptionLabel.setVisible(false);
		
		dacTableModel=new DACTableModel();
		dacTable=new JTable(dacTableModel);
		// Column indexes follow the row layout used throughout: 0 name, 1 type, 2 description, 3
		// users list, 4 directory list.
		dacTable.getColumnModel().getColumn(0).setPreferredWidth(50); 	// name
		dacTable.getColumnModel().getColumn(1).setPreferredWidth(30); 	// type
		dacTable.getColumnModel().getColumn(2).setPreferredWidth(350); 	// description
		dacTable.getColumnModel().getColumn(3).setPreferredWidth(150);  // users
		dacTable.getColumnModel().getColumn(4).setPreferredWidth(300);  // path
		
		// set custom renderer
		DACTableCellRenderer renderer=new DACTableCellRenderer();
		// JTable applies this renderer only to columns whose model class is String; the renderer
		// itself rewrites the text of columns 3 and 4.
		dacTable.setDefaultRenderer(String.class, renderer);
		
		dacTable.getTableHeader().setReorderingAllowed(false);
		dacScrollPane=new JScrollPane(dacTable);	
		dacScrollPane.setPreferredSize(new Dimension(300, 100));
		dacScrollPane.setSize(new Dimension(300, 100));
		
		addDACButton=ComponentFactory.button("Add");
		removeDACButton=ComponentFactory.button("Remove");
		removeDACButton.setEnabled(false);

		validationDirLabel=ComponentFactory.label("All users can access files only within: ");
		validationNfsCheckbox=ComponentFactory.checkbox("NFS directories");
		validationSpecifiedLabel=ComponentFactory.label("Specified directories: ");
		validationSpecifiedTextField=ComponentFactory.textfield(20);
		
		userManagementLabel=ComponentFactory.label("<html><b>User-Based Job Management</b></html>");
		userManagementCheckbox=ComponentFactory.checkbox("Enable" + "   "+ "( NOTE: Enabling user management may require some time to adjust user usage accuracy )");
		userManagementPercentLabel1=ComponentFactory.label("One user cannot take more than ");
		// Initial value 50, range 1 to 100 in steps of 1, matching a percentage of free slots.
		userManagementPercentModel=new SpinnerNumberModel(50, 1, 100, 1);
		userManagementPercentSpinner=ComponentFactory.spinner(userManagementPercentModel);
		// Caps the height at the preferred height so the layout can widen the spinner but never
		// stretch it vertically.
		userManagementPercentSpinner.setMaximumSize(new Dimension(Short.MAX_VALUE,userManagementPercentSpinner.getPreferredSize().height));
		userManagementPercentLabel2=ComponentFactory.label("% of free slots at submission time.");
		
		userGroupManagementLabel=ComponentFactory.label("User-group based job management. Create groups of users and set usage quota below: ");
		ugTableModel=new UGTableModel(parent);
		ugTable=new JTable(ugTableModel);
		// Group table columns: 0 name, 1 group cap, 2 group cap unit, 3 per-user cap, 4 per-user
		// unit, 5 comma-separated users.
		ugTable.getColumnModel().getColumn(0).setPreferredWidth(150); 
		ugTable.getColumnModel().getColumn(1).setPreferredWidth(40); 
		ugTable.getColumnModel().getColumn(2).setPreferredWidth(70);
		ugTable.getColumnModel().getColumn(3).setPreferredWidth(40);
		ugTable.getColumnModel().getColumn(4).setPreferredWidth(50);
		ugTable.getColumnModel().getColumn(5).setPreferredWidth(300);  // users
		 
		ugTable.getTableHeader().setReorderingAllowed(false);
		// The group unit column offers three choices including the reserved form, while the
		// per-user unit column offers only percent or number; preSavePreferences maps these
		// strings back to flags.
		TableColumn groupUnitColumn=ugTable.getColumnModel().getColumn(2);
		JComboBox groupUnitComboBox=new JComboBox();
        groupUnitComboBox.addItem(CAP_GROUP_PERCENT);
        groupUnitComboBox.addItem(CAP_NUMBER);
        groupUnitComboBox.addItem(CAP_NUMBER_RESERVED);
        groupUnitColumn.setCellEditor(new DefaultCellEditor(groupUnitComboBox));
        TableColumn userUnitColumn=ugTable.getColumnModel().getColumn(4);
		JComboBox userUnitComboBox=new JComboBox();
		userUnitComboBox.addItem(CAP_USER_PERCENT);
		userUnitComboBox.addItem(CAP_NUMBER);
        userUnitColumn.setCellEditor(new DefaultCellEditor(userUnitComboBox));		
        
        ugScrollPane=new JScrollPane(ugTable);	
		ugScrollPane.setPreferredSize(new Dimension(300, 100));
		ugScrollPane.setSize(new Dimension(300, 100));
		
		addUGButton=ComponentFactory.button("Add Group");
		removeUGButton=ComponentFactory.button("Remove Group");
		removeUGButton.setEnabled(false);
		
		workflowManagementLabel=ComponentFactory.label("<html><b>Workflow Management</b></html>");
		workflowManagementCheckbox=ComponentFactory.checkbox("Enable");
		workflowManagementDetailLabel=ComponentFactory.label("Maximum active (running & paused) workflows per user: ");
		// Initial value 50, range 0 to 9999; populateData overwrites it with the stored limit or
		// with 20.
		workflowManagementModel=new SpinnerNumberModel(50, 0, 9999, 1);
		workflowManagementSpinner=ComponentFactory.spinner(workflowManagementModel);
		workflowManagementSpinner.setMaximumSize(new Dimension(Short.MAX_VALUE,workflowManagementSpinner.getPreferredSize().height));
	
	}
	
	private void initLayout() {
		SpringLayout layout = new SpringLayout();
		this.setLayout(layout);

		// ----------- SERVER ADMINS TEXT FIELD  ------------
		this.add(serverAdminsLabel);
		layout.putConstraint(north,serverAdminsLabel,panelMargin,north,this);
		layout.putConstraint(west,serverAdminsLabel,panelMargin,west,this);

		this.add(serverAdminsTextField);
		// Ties the field's east edge to 30 px inside the panel's east edge, so the field widens
		// and narrows with the panel; the two scroll panes below use the same rule.
		layout.getConstraints(serverAdminsTextField).setConstraint(east,Spring.sum(Spring.constant(-30),layout.getConstraint(east,this)));
		layout.putConstraint(north,serverAdminsTextField,vDist, south,serverAdminsLabel);
		layout.putConstraint(west, serverAdminsTextField,panelMargin+10,west,this);
		
		// ---------- ENABLE GUEST USER CHECKBOX --------------
		this.add(enableGuestsCheckbox);
		layout.putConstraint(north,enableGuestsCheckbox,vDist*2,south,serverAdminsTextField);
		// Placed 5 px left of the admins label so the checkbox lines up with the section labels.
		layout.putConstraint(west,enableGuestsCheckbox,-dist,west,serverAdminsLabel);

		this.add(mappedGuestUserLabel);
		// The mapped-guest label, field and description are pinned to the checkbox's bottom edge
		// with small offsets so all four sit on one row.
		layout.putConstraint(south,mappedGuestUserLabel,-3, south,enableGuestsCheckbox);
		layout.putConstraint(west, mappedGuestUserLabel, 10, east,enableGuestsCheckbox);
		
		this.add(mappedGuestUserTextField);
		layout.putConstraint(south,mappedGuestUserTextField,2,south,enableGuestsCheckbox);
		layout.putConstraint(west, mappedGuestUserTextField, dist, east,mappedGuestUserLabel);
		
		this.add(mappedGuestUserDescriptionLabel);
		layout.putConstraint(south,mappedGuestUserDescriptionLabel,-2,south,enableGuestsCheckbox);
		layout.putConstraint(west, mappedGuestUserDescriptionLabel,dist, east,mappedGuestUserTextField);		

		// ---------- DIRECTORY ACCESS RESTRICTIONS LABEL ---------
		this.add(dirAccessControlLabel);
		layout.putConstraint(north,dirAccessControlLabel,vDist*2,south,enableGuestsCheckbox);
		layout.putConstraint(west,dirAccessControlLabel,panelMargin,west,this);
		
		// ----------  SCROLL PANE FOR DIRECTORY ACCESS LIST ------------
		this.add(dacScrollPane);	
		layout.getConstraints(dacScrollPane).setConstraint(east,Spring.sum(Spring.constant(-30),layout.getConstraint(east,this)));
		layout.putConstraint(north,dacScrollPane,vDist*2,south,dirAccessControlLabel);
		layout.putConstraint(west, dacScrollPane,panelMargin+10,west,this);
		
		// ----------  ADD/REMOVE BUTTONS FOR DIRECTORY ACCESS LIST ------------
		this.add(addDACButton);
		// Add sits right-aligned under the table; Remove shares its bottom edge 10 px to its left.
		layout.putConstraint(north,addDACButton,3,south,dacScrollPane);
		layout.putConstraint(east,addDACButton,0,east,dacScrollPane);
		
		this.add(removeDACButton);
		layout.putConstraint(south,removeDACButton,0,south,addDACButton);
		layout.putConstraint(east,removeDACButton,-10,west,addDACButton);
		
		// -------- VALIDATION OPTIONS -------------
		this.add(validationDirLabel);
		layout.putConstraint(north,validationDirLabel,vDist*2,south,dacScrollPane);
		layout.putConstraint(west, validationDirLabel,0,west,dacScrollPane);
		
		this.add(validationNfsCheckbox);
		layout.putConstraint(south,validationNfsCheckbox,dist-2,south,validationDirLabel);
		layout.putConstraint(west, validationNfsCheckbox,dist,east,validationDirLabel);
		
		this.add(validationSpecifiedLabel);
		layout.putConstraint(north,validationSpecifiedLabel,vDist,south,validationNfsCheckbox);
		layout.putConstraint(west, validationSpecifiedLabel,0,west,validationNfsCheckbox);
		
		this.add(validationSpecifiedTextField);
		layout.putConstraint(south,validationSpecifiedTextField,dist,south,validationSpecifiedLabel);
		layout.putConstraint(west, validationSpecifiedTextField,dist,east,validationSpecifiedLabel);
		
		// ---------- USER-BASED JOB MANAGEMENT -------------
		this.add(userManagementLabel);
		// Each later section is anchored below the previous one, so moving or removing a component
		// means re-anchoring the one that follows it.
		layout.putConstraint(north,userManagementLabel,vDist,south,validationSpecifiedTextField);
		layout.putConstraint(west,userManagementLabel,0,west,dirAccessControlLabel);

		this.add(userManagementCheckbox);
		layout.putConstraint(south,userManagementCheckbox,dist-2,south,userManagementLabel);
		layout.putConstraint(west, userManagementCheckbox,dist,east,userManagementLabel);
		
		// like --- One user cannot take more than [ cap ] % of free slots. ---
		this.add(userManagementPercentLabel1);
		layout.putConstraint(north,userManagementPercentLabel1,vDist*2,south,userManagementCheckbox);
		// Aligned with the admins text field, indenting the percent sentence under its section
		// heading.
		layout.putConstraint(west,userManagementPercentLabel1,0,west,serverAdminsTextField);
		this.add(userManagementPercentSpinner);
		layout.putConstraint(south,userManagementPercentSpinner,dist-1,south,userManagementPercentLabel1);
		layout.putConstraint(west, userManagementPercentSpinner,dist,east,userManagementPercentLabel1);
		this.add(userManagementPercentLabel2);
		layout.putConstraint(south,userManagementPercentLabel2,0,south,userManagementPercentLabel1);
		layout.putConstraint(west, userManagementPercentLabel2,dist,east,userManagementPercentSpinner);

		// ----------- GROUP-BASED JOB MANAGEMENT ------------------
		this.add(userGroupManagementLabel);
		layout.putConstraint(north,userGroupManagementLabel,vDist*2,south,userManagementPercentLabel2);
		layout.putConstraint(west,userGroupManagementLabel,panelMargin+10,west,this);	
		
		this.add(ugScrollPane);	
		layout.getConstraints(ugScrollPane).setConstraint(east,Spring.sum(Spring.constant(-30),layout.getConstraint(east,this)));
		layout.putConstraint(north,ugScrollPane,vDist,south,userGroupManagementLabel);
		layout.putConstraint(west, ugScrollPane,panelMargin+10,west,this);
		
		this.add(addUGButton);
		layout.putConstraint(north,addUGButton,3,south,ugScrollPane);
		layout.putConstraint(east,addUGButton,0,east,ugScrollPane);
		
		this.add(removeUGButton);
		layout.putConstraint(south,removeUGButton,0,south,addUGButton);
		layout.putConstraint(east,removeUGButton,-10,west,addUGButton);
		
		//-------- WORKFLOW MANAGEMENT -----------------
		this.add(workflowManagementLabel);
		layout.putConstraint(north,workflowManagementLabel,vDist-3,south,removeUGButton);
		layout.putConstraint(west, workflowManagementLabel,0,west,dirAccessControlLabel);
		
		this.add(workflowManagementCheckbox);
		layout.putConstraint(south,workflowManagementCheckbox,dist-2,south,workflowManagementLabel);
		layout.putConstraint(west, workflowManagementCheckbox,dist,east,workflowManagementLabel);
	
		// like --- Maximum active (running , paused) workflows per user: [ 50 ] ---
		this.add(workflowManagementDetailLabel);
		layout.putConstraint(north,workflowManagementDetailLabel,vDist*2,south,workflowManagementCheckbox);
		layout.putConstraint(west,workflowManagementDetailLabel,0,west,serverAdminsTextField);
		this.add(workflowManagementSpinner);
		layout.putConstraint(south,workflowManagementSpinner,dist-1,south,workflowManagementDetailLabel);
		layout.putConstraint(west, workflowManagementSpinner,dist,east,workflowManagementDetailLabel);
	
		// Lays out the components once all constraints are in place.
		this.validate();
		
	}
	
	private void initListeners() {
		userManagementCheckbox.addItemListener(new ItemListener() {
			// Checkbox listeners pass only whether the new state is SELECTED, so handlers enable
			// or hide dependent controls.
			@Override public void itemStateChanged(ItemEvent e) { userManagementCheckboxStateChanged(e.getStateChange()==ItemEvent.SELECTED); }});
		
		workflowManagementCheckbox.addItemListener(new ItemListener() {
			@Override public void itemStateChanged(ItemEvent e) { workflowManagementCheckboxStateChanged(e.getStateChange()==ItemEvent.SELECTED); }});

		enableGuestsCheckbox.addItemListener(new ItemListener() {
			@Override public void itemStateChanged(ItemEvent e) { toggleShowMappedGuests(); } });
		
		removeDACButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { removeDACButtonAction(); }});
		addDACButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { addDACButtonAction(); }});
		dacTable.addMouseMotionListener(new MouseMotionListener() {
			public void mouseDragged(MouseEvent e) { return; }
			public void mouseMoved(MouseEvent e) { return; }});

		dacTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			// Skips intermediate events while the user is still dragging a selection, so the
			// handler runs once per finished change.
			@Override public void valueChanged(ListSelectionEvent e) { if(!e.getValueIsAdjusting()) { dacTableRowChanged(); }}});

		dacTable.addMouseListener(new MouseInputListener() {
			@Override public void mouseClicked(MouseEvent e) {	return; }
			@Override public void mouseEntered(MouseEvent e) { return; }
			@Override public void mouseExited(MouseEvent e) {return; }
			@Override
			public void mousePressed(MouseEvent e) {
				// Acts on the press that completes a double click and passes the row and column
				// under the pointer to the edit dialog.
				if(e.getClickCount()==2) { Point p=e.getPoint(); int row=dacTable.rowAtPoint(p); int col=dacTable.columnAtPoint(p); editAdvancedDAC(row,col); }
			}
			@Override public void mouseReleased(MouseEvent e) { return;}
			@Override public void mouseDragged(MouseEvent e) { return;}
			@Override public void mouseMoved(MouseEvent e) { return;}
		});
		
		removeUGButton.addActionListener(new ActionListener() {@Override public void actionPerformed(ActionEvent e) {removeUGButtonAction();}});
		addUGButton.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { addUGButtonAction(); }});
		ugTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override public void valueChanged(ListSelectionEvent e) { if(!e.getValueIsAdjusting()) { ugTableRowChanged(); }}});
		
	}

	/**
	 * Only swaps the map reference; the widgets keep showing the old values until populateData is
	 * called again.
	 */
	public void setPreferences(Map<String, String> settings) {
		prefMap=settings;
	}
	
	public boolean isJobManagementEnabed() {
		return userManagementCheckbox.isSelected();
	}

	public final void populateData() {
		// A missing key gives null, and JTextField.setText treats null as clearing the field.
		serverAdminsTextField.setText(prefMap.get(PreferencesConstants.KEY_ServerAdmins));
		
		String value=prefMap.get(PreferencesConstants.KEY_GuestsEnabled);
		String oldValue=prefMap.get(PreferencesConstants.KEY_GuestsEnabled_Old);
		// Guests count as enabled if either the current key or the older key holds "true"; the
		// mapped user is read only in that case.
		if((value != null && value.equals("true")) || (oldValue != null && oldValue.equals("true"))) {
			enableGuestsCheckbox.setSelected(true);
			value=prefMap.get(PreferencesConstants.KEY_MappedGuestUser);
			if(value != null)
				mappedGuestUserTextField.setText(value);
		} else  {
			enableGuestsCheckbox.setSelected(false);
		}
		this.toggleShowMappedGuests();
	
		// Directory Access Rules
		try {
			// Rows are cleared first so calling populateData again does not duplicate them. If
			// parsing throws, the table keeps whatever rows were added before the failure.
			dacTableModel.clearAllRows();
			value=prefMap.get(PreferencesConstants.KEY_DirAccessRestrictions);
			if(value != null && !value.trim().isEmpty()) {
				darList=Preferences.fromDARXMLString(value);
				for(DirAccessRestriction dar : darList) {
					// Users and directories are stored in their cells as the objects returned by
					// the getters; preSavePreferences and getDAC later cast them to List<String>.
					dacTableModel.addRow(new Object[]{dar.getName(),dar.getType(),dar.getDescription(),dar.getUsers(),dar.getDirs()});
				}
			}
		} catch(Exception e ) {
			//defaults will be used
		}	
		
		// User Group Management
		boolean hasGuest=false;
		// Records whether the stored groups already include one named Guests, compared without
		// case, so a default Guests row is added only when absent.
		try {
			ugTableModel.clearAllRows();
			value=prefMap.get(PreferencesConstants.KEY_UserGroupManagement);
			if(value != null && !value.trim().isEmpty()) {
				ugList=Preferences.fromUserGroupXML(value);
				for(UserGroup ug : ugList) {
					if (ug.getGroupName().equalsIgnoreCase("Guests"))
						hasGuest=true;
					// Joins the users with commas, e.g. [alice, bob] becomes "alice,bob";
					// preSavePreferences splits this text again.
					StringBuilder sb=new StringBuilder();
					for(String u : ug.getUsers()) {
						if (sb.length()>0)
							sb.append(",");
						sb.append(u);
					}
					
					// The percent flag wins over the reserved flag; when neither is set the unit
					// shows as a plain number of slots.
					String unit1=CAP_NUMBER;
					if(ug.isCapForGroupPercent())
						unit1=CAP_GROUP_PERCENT;
					else if(ug.isCapForGroupReserved())
						unit1=CAP_NUMBER_RESERVED;
					String unit2=CAP_NUMBER;
					if(ug.isCapPerUserPercent())
						unit2=CAP_USER_PERCENT;
					ugTableModel.addRow(new Object[]{ug.getGroupName(), ug.getCapForGroup(), unit1, ug.getCapPerUser(), unit2, sb.toString()});
				}
			}
		} catch(Exception e) {
			// defaults will be used
		}	
		
		// Boolean.parseBoolean returns false for null or any text other than "true" ignoring case,
		// so a missing key leaves NFS validation off.
		validationNfsCheckbox.setSelected(Boolean.parseBoolean(prefMap.get(PreferencesConstants.KEY_ValidationNFSEnabled)));
		validationSpecifiedTextField.setText(prefMap.get(PreferencesConstants.KEY_ValidationAllowedPaths));
		
		value=prefMap.get(PreferencesConstants.KEY_EnableUserManagement);
		if(value != null && value.equals("true"))
			userManagementCheckbox.setSelected(true);
		else
			userManagementCheckbox.setSelected(false);
		
		try {
			// Integer.parseInt throws on null or non-numeric text, so a missing or bad value falls
			// back to 50%.
			userManagementPercentSpinner.setValue(Integer.parseInt(prefMap.get(PreferencesConstants.KEY_UserManagementLimitPercent)));
		} catch (Exception e) {
			userManagementPercentSpinner.setValue(50);
		}
		
		// Defaults of 20% group cap and 30% per-user cap, kept when the keys are missing or not
		// numbers.
		int cap1=20;
		int cap2=30;
		try {
			cap1=Integer.parseInt(prefMap.get(PreferencesConstants.KEY_UserManagementGuestsCapPercent));
		} catch (Exception e) {
		}
		try {
			cap2=Integer.parseInt(prefMap.get(PreferencesConstants.KEY_UserManagementGuestLimitPercent));
		} catch (Exception e) {
		}	
		
		// Adds a Guests row from UserGroup.GUEST_GROUP. Only when both caps are positive are they
		// stored in guestsCap and guestsLimit and set on that object, which changes the object
		// held in the static field; e.g. keys "0" and "30" skip this and the row shows the
		// object's own caps.
		if (!hasGuest) {
			UserGroup guest=UserGroup.GUEST_GROUP;
			if(cap1>0 && cap2>0) {
				guestsCap=cap1;
				guestsLimit=cap2;
				guest.setCapForGroup(cap1);
				guest.setCapPerUser(cap2);
			}
			ugTableModel.addRow(new Object[]{guest.getGroupName(), guest.getCapForGroup(), CAP_GROUP_PERCENT, guest.getCapPerUser(), CAP_USER_PERCENT, "All guest users"});
		}
		
		// A positive stored limit turns the limit on with that value; zero, negative, missing or
		// unparsable values show 20 with the limit off, matching the empty string savePreferences
		// writes when it is off.
		try {
			int v=Integer.parseInt(prefMap.get(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser));
			if(v>0) {
				workflowManagementSpinner.setValue(v);
				workflowManagementCheckbox.setSelected(true);
			} else {
				workflowManagementSpinner.setValue(20);
				workflowManagementCheckbox.setSelected(false);
			}
		} catch (Exception e) {
			workflowManagementSpinner.setValue(20);
			workflowManagementCheckbox.setSelected(false);
		}
		
		// setSelected fires an ItemEvent only when the state actually changes, so these calls make
		// sure dependent controls match the loaded states even when a checkbox stayed unselected.
		userManagementCheckboxStateChanged(userManagementCheckbox.isSelected());
		workflowManagementCheckboxStateChanged(workflowManagementCheckbox.isSelected());
	}

	public boolean preSavePreferences() {
	    // Refreshes visibility first so the check below uses the current guest checkbox and
	    // escalation flag.
	    this.toggleShowMappedGuests();
	    // A mapped guest user is required only when its field is shown, that is, guests are
	    // enabled under privilege escalation.
	    if(mappedGuestUserTextField.isVisible() && mappedGuestUserTextField.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this,
                    "Please specify mapped guest username",
                    "Invalid Entry", JOptionPane.ERROR_MESSAGE);
            mappedGuestUserTextField.requestFocus();
            return false;
	    }
	    
        // Rebuilt from scratch on every call; if a row fails the check, the method returns false
        // with darList holding only the rows accepted so far.
        darList=new LinkedList<DirAccessRestriction>();
        for(int i=0;i<dacTable.getRowCount();i++) {
            String name=(String)dacTableModel.getValueAt(i,0);
            String type=(String)dacTableModel.getValueAt(i,1);
            @SuppressWarnings("unchecked")
            List<String> users=(List<String>)dacTableModel.getValueAt(i,3);
            @SuppressWarnings("unchecked")
            List<String> dirs=(List<String>)dacTableModel.getValueAt(i,4);

            // Each row needs a non-empty name, type, user list and directory list. The description
            // column is neither checked nor copied into the new restriction.
            if(name == null || name.isEmpty() || type==null || type.isEmpty() ||
                    users==null || users.isEmpty() || dirs==null || dirs.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "Invalid entry for Directory Acess Restrictions table",
                        "Invalid Entry", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
            DirAccessRestriction dar=new DirAccessRestriction(name, type);
            dar.setUsers(users);
            dar.setDirs(dirs);              
            darList.add(dar);
        }
        
        ugList=new LinkedList<UserGroup>();
        for(int i=0;i<ugTable.getRowCount();i++) {
            String name=(String)ugTableModel.getValueAt(i, 0);
            // The cap cells must hold Integer values; they are unboxed to int here.
            int cap1=(Integer) ugTableModel.getValueAt(i, 1);
            int cap2=(Integer) ugTableModel.getValueAt(i, 3);
            String unit1=(String)ugTableModel.getValueAt(i, 2);
            String unit2=(String)ugTableModel.getValueAt(i, 4);
            // Unit mapping: "Number of slots" gives an absolute group cap, "Number of slots
            // (reserved)" an absolute reserved cap, and any other text a percentage; for the
            // per-user cap only "Number of slots" means absolute.
            boolean isGroupPerc=true;
            boolean isGroupReserved=false;
            boolean isUserPerc=true;
            if(unit1.equals(CAP_NUMBER))
            	isGroupPerc=false;
            else if(unit1.equals(CAP_NUMBER_RESERVED)) {
            	isGroupPerc=false;
            	isGroupReserved=true;
            }
            if(unit2.equals(CAP_NUMBER))
            	isUserPerc=false;
            
            // Splits the users text on commas and trims each, e.g. "alice, bob" gives [alice,
            // bob]; an empty cell gives a single empty entry because "".split(",") returns [""].
            List<String> users=new LinkedList<String>();
            String userstr=(String)ugTableModel.getValueAt(i, 5);
            for(String u : userstr.split(","))
            	users.add(u.trim());

            // Caps must not be negative, and percentage caps must not exceed 100; e.g. 150 with "%
            // of available slots" is rejected while 150 with "Number of slots" passes.
            if(name == null || name.isEmpty() || cap1<0 || cap2<0 || (isGroupPerc && cap1>100) || (isUserPerc && cap2>100)) {
                JOptionPane.showMessageDialog(this,
                        "Invalid entry for user group management table",
                        "Invalid Entry", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            UserGroup ug=new UserGroup(name , cap1, isGroupPerc, isGroupReserved ,cap2 , isUserPerc, users);
            ugList.add(ug);
            
            // A row named Guests, in any case, supplies the values savePreferences writes to the
            // guest cap keys, whatever units that row uses.
            if(ug.getGroupName().equalsIgnoreCase("Guests")) {
            	guestsCap=ug.getCapForGroup();
            	guestsLimit=ug.getCapPerUser();
            }
        }
        return true;
    }	

	/**
	 * Depends on darList and ugList as built by the last successful preSavePreferences; it does
	 * not read the tables itself.
	 */
	public void savePreferences() {
		prefMap.put(PreferencesConstants.KEY_GuestsEnabled,String.valueOf(enableGuestsCheckbox.isSelected()));
		if(enableGuestsCheckbox.isSelected()) {
			prefMap.put(PreferencesConstants.KEY_MappedGuestUser,mappedGuestUserTextField.getText().trim());
		} else {
			// Turning guests off also clears the stored mapped user.
			prefMap.put(PreferencesConstants.KEY_MappedGuestUser,"");
		}
		
        // A null XML result is stored as an empty string so the key is always written.
        String darString=Preferences.toDARXMLString(darList);
        if(darString != null)
            prefMap.put(PreferencesConstants.KEY_DirAccessRestrictions,darString);
        else
        	prefMap.put(PreferencesConstants.KEY_DirAccessRestrictions,"");
		
        prefMap.put(PreferencesConstants.KEY_ValidationNFSEnabled,String.valueOf(validationNfsCheckbox.isSelected()));
        prefMap.put(PreferencesConstants.KEY_ValidationAllowedPaths,validationSpecifiedTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_ServerAdmins,serverAdminsTextField.getText().trim());
		
		prefMap.put(PreferencesConstants.KEY_EnableUserManagement,String.valueOf(userManagementCheckbox.isSelected()));
		// With user management off, the group XML and all caps are written as empty strings, so
		// the next populateData falls back to 50% per user and the 20% and 30% guest caps.
		if(userManagementCheckbox.isSelected()) {
			String ugString=Preferences.toUserGroupXML(ugList);
			if(ugString != null)
				prefMap.put(PreferencesConstants.KEY_UserGroupManagement,ugString);
			else
				prefMap.put(PreferencesConstants.KEY_UserGroupManagement,"");
			prefMap.put(PreferencesConstants.KEY_UserManagementLimitPercent,String.valueOf(userManagementPercentSpinner.getValue()));
			prefMap.put(PreferencesConstants.KEY_UserManagementGuestsCapPercent,String.valueOf(guestsCap));
			prefMap.put(PreferencesConstants.KEY_UserManagementGuestLimitPercent,String.valueOf(guestsLimit));
		}
		else {
			prefMap.put(PreferencesConstants.KEY_UserManagementLimitPercent,"");
			prefMap.put(PreferencesConstants.KEY_UserGroupManagement,"");
			prefMap.put(PreferencesConstants.KEY_UserManagementGuestsCapPercent,"");
			prefMap.put(PreferencesConstants.KEY_UserManagementGuestLimitPercent,"");
		}
		
		// An unchecked limit is stored as an empty string, which populateData reads as off with a
		// value of 20.
		if(workflowManagementCheckbox.isSelected()) {
			prefMap.put(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser,String.valueOf(workflowManagementSpinner.getValue()));
		} else {
			prefMap.put(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser,"");
		}
 	}

	public Map<String, String> getPreferences() {
		return prefMap;
	}


	//-------------------   EVENT HANDLERS ----------------------
	private void userManagementCheckboxStateChanged(boolean selected) {
		// Labels, spinner and table are disabled while the group buttons are hidden instead, so
		// Remove keeps the enabled state set by the selection handler.
		userManagementPercentLabel1.setEnabled(selected);
		userManagementPercentSpinner.setEnabled(selected);
		userManagementPercentLabel2.setEnabled(selected);
		
		userGroupManagementLabel.setEnabled(selected);
		ugTable.setEnabled(selected);
		removeUGButton.setVisible(selected);
		addUGButton.setVisible(selected);
	}
	
	private void workflowManagementCheckboxStateChanged(boolean selected) {
		workflowManagementDetailLabel.setEnabled(selected);
		workflowManagementSpinner.setEnabled(selected);
	}
	
	/**
	 * Picks the lowest free name of the form NewGroupN, starting at 1; e.g. with NewGroup1 and
	 * NewGroup2 present it chooses NewGroup3. name_found is true when the candidate is not yet
	 * used.
	 */
	private void addUGButtonAction() {
		int i=0;
		String dac_name;
		while (true) {
			boolean name_found=true;
			dac_name="NewGroup"+(i++ +1);
			for(int j=0;j<ugTable.getRowCount();j++) 
				if(((String)ugTable.getValueAt(j, 0)).equals(dac_name)) {
					name_found=false;
					break;
				}
			if(name_found)
				break;
		}
		// New groups start with a 20% group cap, a 20% per-user cap and no users.
		UserGroup ug=new UserGroup(dac_name, 20, true, 20, true, new LinkedList<String>()) ;
		int selectedRow=ugTable.getSelectedRow();
		// The new row goes right after the selected row, or at the end when nothing is selected,
		// and is then selected, which runs ugTableRowChanged through the selection listener.
		if(selectedRow != -1 && selectedRow < ugTable.getRowCount()) {
			ugTableModel.insertRow(selectedRow+1, new Object[]{ug.getGroupName(), ug.getCapForGroup(), CAP_GROUP_PERCENT, ug.getCapPerUser(), CAP_USER_PERCENT, ""});
			ugTable.setRowSelectionInterval(selectedRow+1, selectedRow+1);
		} else {
			ugTableModel.addRow(new Object[]{ug.getGroupName(), ug.getCapForGroup(), CAP_GROUP_PERCENT, ug.getCapPerUser(), CAP_USER_PERCENT, ""});
			int lastRow=ugTableModel.getRowCount()-1;
			ugTable.setRowSelectionInterval(lastRow, lastRow);
		}
	}
	
	/**
	 * Remove is enabled only when at least one row is selected and none of the selected rows is
	 * the Guests group, so that row cannot be removed with the button.
	 */
	private void ugTableRowChanged() {
        if(ugTable.getSelectedRowCount() > 1) {
        	boolean enable=true;
        	for(int row : ugTable.getSelectedRows()) {
        		if(isGuestRow(row)) {
        			enable=false;
        			break;
        		}
        	}
        	removeUGButton.setEnabled(enable);
        } else {
        	int selectedRow=ugTable.getSelectedRow();
        	if(selectedRow==-1)
        		removeUGButton.setEnabled(false);
        	else if(isGuestRow(selectedRow))
        		removeUGButton.setEnabled(false);
        	else
        		removeUGButton.setEnabled(true);
        }
	}
	
	/**
	 * Any exception, such as an index out of range or a non-String cell, counts as not a guest
	 * row.
	 */
	private boolean isGuestRow(int row) {
		try {
			String group=(String)ugTableModel.getValueAt(row, 0);
			return (group!=null && group.equalsIgnoreCase("Guests"));
		} catch(Exception e) {
			return false;
		}
	}
    
    /**
     * With several rows selected, the non-guest rows are removed from the highest index down so
     * earlier removals do not shift later ones; e.g. with rows 1 and 3 selected, removing 1 first
     * would move row 3 to index 2.
     */
    private void removeUGButtonAction() {
        int selectedRow=ugTable.getSelectedRow();
        if(selectedRow == -1)
            return;
        if(ugTable.getSelectedRowCount() > 1 ) {
            List<Integer> selectedRows=new LinkedList<Integer>();
            for(int row : ugTable.getSelectedRows())
            	if(!isGuestRow(row))
            		selectedRows.add(row);
            Collections.sort(selectedRows);
            Collections.reverse(selectedRows);
            for(int row : selectedRows)
                ugTableModel.removeRow(row);
        } else {
        	if(!isGuestRow(selectedRow))
        		ugTableModel.removeRow(selectedRow);
        }
        // Reselects the same index, or the new last row when that index is past the end; e.g.
        // removing row 2 of 3 leaves 2 rows and selects row 1.
        ListSelectionModel selectionModel=ugTable.getSelectionModel();
        int rowCount=ugTableModel.getRowCount();
        if(selectedRow >= rowCount)
            selectionModel.setSelectionInterval(rowCount-1, rowCount-1);
        else
            selectionModel.setSelectionInterval(selectedRow, selectedRow);
	}
    
    /**
     * Same removal and reselection scheme as the group table, but every selected row is removed
     * because no rule is protected.
     */
    private void removeDACButtonAction() {
        int selectedRow=dacTable.getSelectedRow();
        if(selectedRow == -1)
            return;
        if(dacTable.getSelectedRowCount() > 1 ) {
            // delete multiple rows
            List<Integer> selectedRows=new LinkedList<Integer>();
            for(int row : dacTable.getSelectedRows())
            	selectedRows.add(row);
            Collections.sort(selectedRows);
            Collections.reverse(selectedRows);
            for(int row : selectedRows)
                dacTableModel.removeRow(row);
            
        } else {
            // delete single row
            dacTableModel.removeRow(selectedRow);
        }
        ListSelectionModel selectionModel=dacTable.getSelectionModel();
        int rowCount=dacTableModel.getRowCount();
        if(selectedRow >= rowCount)
            selectionModel.setSelectionInterval(rowCount-1, rowCount-1);
        else
            selectionModel.setSelectionInterval(selectedRow, selectedRow);
    }
	
	/**
	 * Picks the lowest free name of the form NewRuleN, starting at 1, and inserts a user-type rule
	 * after the selected row or at the end, then selects it.
	 */
	private void addDACButtonAction() {
		boolean name_found=true;
		int i=0;
		String dac_name;
		while (true) {
			name_found=true;
			dac_name="NewRule"+(i++ +1);
			for(int j=0;j<dacTable.getRowCount();j++) 
				if(((String)dacTable.getValueAt(j, 0)).equals(dac_name)) {
					name_found=false;
					break;
				}
			if(name_found)
				break;
		}
				
		DirAccessRestriction dar=new DirAccessRestriction(dac_name , DirAccessRestriction.DAR_TYPE_USER);
		int selectedRow=dacTable.getSelectedRow();
		if(selectedRow != -1 && selectedRow < dacTable.getRowCount()) {
		    dacTableModel.insertRow(selectedRow+1, new Object[]{dar.getName(),dar.getType(),dar.getDescription(), dar.getUsers(),(dar.getDirs())});
		    dacTable.setRowSelectionInterval(selectedRow+1, selectedRow+1);
		} else {
		    dacTableModel.addRow(new Object[]{dar.getName(),dar.getType(),dar.getDescription(), dar.getUsers(),(dar.getDirs())});
		    int lastRow=dacTableModel.getRowCount()-1;
		    dacTable.setRowSelectionInterval(lastRow, lastRow);
		}
	}
	
	/**
	 * Remove is enabled whenever any row is selected.
	 */
	private void dacTableRowChanged() {
	    int selectedRow=dacTable.getSelectedRow();
	    if(selectedRow == -1)
	        removeDACButton.setEnabled(false);
	    else
	        removeDACButton.setEnabled(true);	        
	}

	/**
	 * Builds a restriction from the clicked row, remembers the row for updateDAR and opens the
	 * dialog with the clicked column.
	 */
	private void editAdvancedDAC(int row,int col) {
		DirAccessRestriction dar=getDAC(row);
		selectedRowToEdit=row;
		EditDARDialog edd=new EditDARDialog(this,dar,col);
		edd.setVisible(true);
	}
	
	/**
	 * Copies name, type, directories and users from the row; the description is not read. The cell
	 * lists are passed to the setters as they are.
	 */
	private DirAccessRestriction getDAC(int row) {
		String name=(String)dacTableModel.getValueAt(row, 0);
		String type=(String)dacTableModel.getValueAt(row, 1);
		@SuppressWarnings("unchecked")
        List<String> users=(List<String>)dacTableModel.getValueAt(row, 3);
		@SuppressWarnings("unchecked")
		List<String> dirs=(List<String>)dacTableModel.getValueAt(row, 4);
		
		DirAccessRestriction dac=new DirAccessRestriction(name , type);
		dac.setDirs(dirs);
		dac.setUsers(users);
		return dac;
	}
	
	public Frame getFrame() {
    	return parent;
    }
	
	/**
	 * Called when this tab is shown; the escalation flag comes from the GeneralPanel and decides
	 * whether the mapped-guest controls appear.
	 */
	public void tabActivated(GeneralPanel gp) {
		this.usingPrivelegeEscalation=gp.isUsingPrivelegeEscalation();
		toggleShowMappedGuests();
	}
	
	/**
	 * Replaces the remembered row with the edited restriction by removing it and inserting the new
	 * values at the same index, then reselects it. An index no longer in range, e.g. after that
	 * row was removed, is ignored.
	 */
	public void updateDAR(DirAccessRestriction dar) {
		if(selectedRowToEdit >= 0 && selectedRowToEdit < dacTableModel.getRowCount()) {
			dacTableModel.removeRow(selectedRowToEdit);
			dacTableModel.insertRow(selectedRowToEdit,new Object[]{dar.getName(),dar.getType(),dar.getDescription(), dar.getUsers(), dar.getDirs()});
			dacTable.setRowSelectionInterval(selectedRowToEdit, selectedRowToEdit);
		}
	}
	
	@SuppressWarnings("unchecked")
    private class DACTableCellRenderer extends DefaultTableCellRenderer {
		static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// Cells look disabled whenever the table is disabled.
			setEnabled(table == null || table.isEnabled()); 
			// alternate row shading
			if(row%2 == 1)
				setBackground(new Color(230, 230, 230));
			else
				setBackground(null);
				
			// Called after setBackground because DefaultTableCellRenderer keeps the colour passed
			// to setBackground as its unselected background; unselected odd rows get light grey,
			// even rows fall back to the table background, and selected rows use the selection
			// colour.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Users are joined with commas after replacing placeholder tokens with readable
			// labels, e.g. [{guests}, alice] shows "(Guest Users),alice"; the trailing comma is
			// removed.
			if(column == 3) {
			    StringBuilder text=new StringBuilder();
			    List<String> sources=(List<String>)dacTableModel.getValueAt(row, 3);
			    if(sources!=null) {
			        for(Object source : sources) {
						String str=((String)source)
								.replace("{guests}","(Guest Users)")
								.replace("{shell}","(Users with shell)")
								.replace("{noshell}","(Users without shell)")
								.trim();
					    text.append(str).append(",");
			        }
			        if(text.toString().endsWith(","))
			            text.deleteCharAt(text.length()-1);
			    }
			    setText(text.toString());
			} else if(column == 4) {
	            // Directories are joined by their toString values with commas and no trailing
	            // comma; a null list shows an empty cell.
	            StringBuilder text=new StringBuilder();
	            List<String> sources=(List<String>)dacTableModel.getValueAt(row, 4);
	            if(sources!=null) {
	                for(Object source : sources)
	                    text.append(source.toString()).append(",");
	                if(text.toString().endsWith(","))
	                    text.deleteCharAt(text.length()-1);
	            }
			    setText(text.toString());
			}
			return this;
		}
	}
	
	boolean isGuestsEnabled() {
		return enableGuestsCheckbox.isSelected();
	}
	

    private void toggleShowMappedGuests() {
        // Shown only when guests are enabled and privilege escalation is in use; e.g. guests on
        // without escalation keeps the controls hidden, and preSavePreferences then does not
        // require a mapped user.
        boolean display=enableGuestsCheckbox.isSelected() && usingPrivelegeEscalation;
        mappedGuestUserLabel.setVisible(display);
        mappedGuestUserTextField.setVisible(display);
        mappedGuestUserDescriptionLabel.setVisible(display);
    }
}
