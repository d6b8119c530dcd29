package ui.gui.dialogs;

import data.URL;
import data.module.DataModule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.listeners.DialogListener;
import ui.gui.module.DataModuleGUI;
import ui.gui.module.ModuleGUI;
import ui.gui.module.StudyModuleGUI;
import ui.gui.panels.OutputFilesPanel;
import ui.gui.workflow.WorkflowGUI;

/**
 * Used to view the output files of data modules inside a WorkflowGUI.
 */
public class DataSinkOutputsDialog extends JFrame implements ChangeListener {
	/** The SpringLayout used to position and manage the root panel. */
	private SpringLayout rootLayout;
	
	/** The gap distance between the components. */
	private final int dist = 5;
	
	/** The vertical gap distance between the components. */
	private final int vDist = 8;
	
	/** A larger vertical gap distance between components. */
	private final int lvDist = 10;
	
	/** The gap between the panel and the main dialog window. */
	private final int panelMargin = 24;
	
	/** Static string used to reference the west direction Spring. */
	private final String west= "West";
	
	/** Static string used to reference the east direction Spring. */
	private final String east = "East";	
	
	/** Static string used to reference the north direction Spring. */
	private final String north = "North";
	
	/** Static string used to reference the south direction Spring. */
	private final String south = "South";
	
	/** The workflow that owns the data module to be displayed in the dialog. */
	private WorkflowGUI workflow;
	
	/** The data module whose outputs will be displayed by the dialog. */
	private DataModule dataSink;
	
	/** The splitPane that contains the top and bottom panels. */
	private JSplitPane splitPane;
	
	/** The panel that contains the moduleComboBox. */
	private JPanel topPanel;
	
	/** The panel that contains the outputFilesPanel. */
	private JPanel bottomPanel;
	
	/** Label for the ModuleGUI ComboBox. */
	private JLabel moduleComboBoxLabel;
	
	/** The data model for the comboBox. */
	private DefaultComboBoxModel moduleComboBoxModel;
	
	/** The combo box used to select the module whose outputs are displayed by 
	 * the dialog. */
	private JComboBox moduleComboBox;
	
	/** Listens for key events on the dialog's components. */
	private DialogListener execLogListener;
	
	/** OutputFilePanel containing all of the data module's output files. */
	private OutputFilesPanel outputFilesPanel;
	
	/** Strong reference to itself. Used as reference by listeners. */
	private DataSinkOutputsDialog dialog;
	
	/**
	 * Creates a new DataSinkOutputsDialog linked to the specified workflow.
	 * @param workflow The data module's workflow.
	 */
	public DataSinkOutputsDialog(WorkflowGUI workflow) {
		setTitle("Data Sink Files");
		if(workflow == null) throw new IllegalArgumentException("workflow can't be null");
		this.workflow = workflow;
		initComponents();
		initLayout();
		initListeners();
		setLocationRelativeTo(PipelineFrame.getPipelineFrame());
	}
	
	/**
	 * Creates the dialog frame and its components.
	 */
	private void initComponents(){
		// This is kept for the combo box listener, which hides the frame through it.
		dialog = this;
		rootLayout = new SpringLayout();
		// The frame is taller on Windows.
		if(Constants.isWindows) setPreferredSize(new Dimension(600,525));
		else setPreferredSize(new Dimension(600,425));
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerSize(1);
		splitPane.setDividerLocation(0.20);
		splitPane.setDividerLocation(40);
		topPanel = new JPanel();
		bottomPanel = new JPanel();
		execLogListener = new DialogListener(this);
		moduleComboBoxLabel = ComponentFactory.label("Module:");
		moduleComboBoxModel = new DefaultComboBoxModel();
		moduleComboBox = ComponentFactory.combobox(moduleComboBoxModel);
		moduleComboBox.setMaximumSize(new Dimension(Short.MAX_VALUE, moduleComboBox.getPreferredSize().height));
		outputFilesPanel = new OutputFilesPanel(this, workflow, execLogListener);
	}
	
	/**
	 * Initializes the layout of the dialog.
	 */
	private void initLayout(){
		getContentPane().add(splitPane);
		// One SpringLayout serves both panels. Its constraints are kept per component, so the two
		// panels don't collide.
		topPanel.setLayout(rootLayout);
		bottomPanel.setLayout(rootLayout);
		splitPane.setTopComponent(topPanel);
		splitPane.setBottomComponent(bottomPanel);
		topPanel.add(moduleComboBoxLabel);
		rootLayout.putConstraint(west, moduleComboBoxLabel, panelMargin, west, topPanel);
		// The label's top sits 5 px below the combo box's top so their text lines up.
		rootLayout.putConstraint(north, moduleComboBoxLabel, dist, north, moduleComboBox);
		topPanel.add(moduleComboBox);
		rootLayout.putConstraint(west, moduleComboBox, dist, east, moduleComboBoxLabel);
		rootLayout.putConstraint(north, moduleComboBox, vDist, north, topPanel);
		bottomPanel.add(outputFilesPanel);
		// The output panel stretches with the bottom panel: 20 px inset on the left, right and
		// bottom, and flush at the top.
		rootLayout.getConstraints(outputFilesPanel).setConstraint(east, Spring.sum(Spring.constant(-20), rootLayout.getConstraint(east, bottomPanel)));
		rootLayout.getConstraints(outputFilesPanel).setConstraint(south, Spring.sum(Spring.constant(-20), rootLayout.getConstraint(south, bottomPanel)));
		rootLayout.putConstraint(north, outputFilesPanel, 0, north, bottomPanel);
		rootLayout.putConstraint(west, outputFilesPanel, 20, west, bottomPanel);
		rootLayout.putConstraint(south, this, vDist, south, splitPane);
		rootLayout.putConstraint(east, this, dist, east, splitPane);
		validate();
		pack();
	}
	
	/**
	 * Creates action listeners for the dialog.
	 */
	private void initListeners(){
		// Only components already in the top panel get the key listener, so this must run after
		// initLayout.
		Component[] allComps  = topPanel.getComponents();
		for(Component c : allComps) {
			c.addKeyListener(execLogListener);
		}
		outputFilesPanel.addKeyListener(execLogListener);
		PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
		// Without a main frame, tab changes are not tracked and the frame never hides itself.
		if(mainFrame!=null) mainFrame.getWorkflowArea().addChangeListener(this);
		moduleComboBox.addItemListener(new ItemListener(){

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only the SELECTED half of a selection change is handled. The blank first entry
				// is not a ModuleGUI, so picking it does nothing.
				if(e.getStateChange() == ItemEvent.SELECTED){
					Object selectedItem = e.getItem();
					if(selectedItem==null || !(selectedItem instanceof ModuleGUI)) return;
					if(selectedItem instanceof DataModuleGUI){
						DataModule dm = (DataModule) ((DataModuleGUI)selectedItem).getModule();
						// setDataSink refills the combo box and reselects the current module,
						// which fires this listener again. The identity check stops that from
						// looping.
						if(dm != dataSink) setDataSink(dm);
					}else if (selectedItem instanceof ModuleGUI){
						// Modules that aren't data modules are shown in the execution log dialog
						// instead, and this frame is hidden.
						workflow.getExecutionLogDialog().display((ModuleGUI)selectedItem, ExecutionLogDialog.TAB_OUTPUT_FILES);
						dialog.setVisible(false);
					}
				}
			}
			
		});
	}

	/**
	 * Sets the data sink to be displayed by this dialog.
	 * @param dm The data module whose outputs are to be displayed in the dialog.
	 */
	public void setDataSink(DataModule dm){
		dataSink = dm;
		String title = "Output Files";
		// A blank name leaves the title as "Output Files"; for example, "Sink A" gives "Sink A -
		// Output Files".
		if(!dm.getName().trim().isEmpty()) title = dm.getName().trim() + " - " + title;
		setTitle(title);
		// Old entries and files are cleared first so the new module's data isn't appended to them.
		clearOldData();
		populateData();
	}
	
	/**
	 * @return The data module whose outputs are being displayed in the 
	 * dialog.
	 */
	public DataModule getDataSink(){
		return dataSink;
	}
	
	/**
	 * Clears dataSink specific gui elements from panel.
	 */
	private void clearOldData(){
		moduleComboBoxModel.removeAllElements();
		outputFilesPanel.clear();
	}
	
	/**
	 * Populates the components of the dialog.
	 */
	private void populateData(){
		List<ModuleGUI> moduleGUIs = workflow.getAllModuleGUIsList();
		List<ModuleGUI> executableGUIs = new LinkedList<ModuleGUI>();
		for(ModuleGUI mg : moduleGUIs){
			// Data sources and study modules are left out. The rest are sorted by ModuleGUI's own
			// ordering.
			if(mg instanceof DataModuleGUI && ((DataModule)((DataModuleGUI)mg).getModule()).isSource()){
				continue;
			}else
			if(mg instanceof StudyModuleGUI){
				continue;
			}
			executableGUIs.add(mg);
		}
		Collections.sort(executableGUIs);
		// The blank first entry stays selected when no module matches dataSink.
		moduleComboBoxModel.addElement("");
		for(ModuleGUI mg : executableGUIs){
			moduleComboBoxModel.addElement(mg);
			if(mg.getModule().equals(dataSink)){
				moduleComboBoxModel.setSelectedItem(mg);
			}
		}
		outputFilesPanel.populateOutputFiles(dataSink, 0, null);
		outputFilesPanel.setDownloadButtonEnabled(true);
	}
	
	/**
	 * Sets the file of the specified parameter instance with the specified parameter ID.
	 * @param moduleId The unique module ID.
	 * @param instance The parameter instance number.
	 * @param paramID  The parameter ID.
	 * @param outputs The List of output URLs.
	 */
	public void setOutputFiles(String moduleId, int instance, String paramID, List<URL> outputs){
		outputFilesPanel.setOutputFiles(moduleId, instance, paramID, outputs);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent) */
	@Override
	public void stateChanged(ChangeEvent e) {
		int selectedIndex = PipelineFrame.getPipelineFrame().getWorkflowArea().getSelectedIndex();
		// The frame hides when no workflow tab is selected or when a different workflow's tab is
		// brought forward.
		if(selectedIndex == -1){
			setVisible(false);
		}else{
			WorkflowGUI currWorkflow = (WorkflowGUI) PipelineFrame.getPipelineFrame().getWorkflowArea().getComponentAt(selectedIndex);
			if(currWorkflow != workflow){
				setVisible(false);
			}
		}
	}
}
