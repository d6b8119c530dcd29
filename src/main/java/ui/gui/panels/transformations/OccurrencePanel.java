/*
 * Edits an occurrence selector: which match to pick (All when requested, First, n-th, n-th from
 * last or Last), the n for the counted cases, and an argument held by a nested ValuePanel. The
 * constructor builds the components, lays them out and adds the listeners before it loads the
 * given occurrence, so loading can already notify the listener. Changes in the type box or the n
 * spinner, and calls to transformationChanged(JPanel), reach the outer listener with this panel as
 * the source. getTransformationOccurrence assembles a new TransformationOccurrence from the
 * widgets on demand.
 */
package ui.gui.panels.transformations;

import data.parameter.ConcreteParameter;
import data.transformation.TransformationOccurrence;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ui.gui.ComponentFactory;
import ui.gui.listeners.TransformationChangeListener;

/**
 * Mask panel for the occurrence part of transformations.<br>
 * This panel is reusable.
 */
public class OccurrencePanel extends JPanel implements TransformationChangeListener {
	
	static final long serialVersionUID = 1L;
	
	private final TransformationChangeListener changeListener;
	
	private JLabel occurrenceOfLabel;
	private JComboBox typeComboBox;
	
	private JLabel nLabel;
	private JSpinner nSpinner;
	
	private String descriptionText;
	private JLabel descriptionLabel;
	
	private ValuePanel valuePanel;
	
	/**
	 * Decided once at construction; the combo model is never rebuilt afterwards.
	 */
	private boolean showTheAll;
	
	private SpringLayout layout;

	private final int dist = 5;
	private final int vDist = 8;
	
	private final int panelMargin = 20;
	
	private final String west = "West";
	private final String east = "East";
	private final String north = "North";
	private final String south = "South";
	
	/**
	 * The constructor.<br>
	 * 
	 * @param changeListener the TransformationChangeListener
	 * @param occurrence the occurrence object that is represented by the panel
	 * @param showTheAll whether to show the 'all' or not
	 * @param description the description text
	 */
	public OccurrencePanel(TransformationChangeListener changeListener, TransformationOccurrence occurrence, boolean showTheAll, String description) {
		this.changeListener = changeListener;
		this.showTheAll = showTheAll;
		// A null description leaves descriptionText null; then no description label is created or
		// laid out.
		if(description != null) descriptionText = "<html>" + description + "</html>";
		initComponents();
		initLayout();
		initListeners();
		populateData(occurrence);
		setPreferredSize(new Dimension(100,120));
	}
	/**
	 * Short form used by LocationPanel, with no All option and no description; its preferred
	 * height of 100 replaces the 120 set by the main constructor.
	 */
	public OccurrencePanel(TransformationOccurrence occurrence, TransformationChangeListener changeListener) {
		this(changeListener, occurrence, false, null);
		setPreferredSize(new Dimension(100,100));
	}
	
	/**
	 * Initializes the components of the panel.<br>
	 */
	private void initComponents() {
	
		// Model of the occurrence type combo box; the "All" option is only added if requested.
		DefaultComboBoxModel typeComboBoxModel = new DefaultComboBoxModel();
		// The first element added, All or First, becomes the initial selection.
		if(showTheAll) typeComboBoxModel.addElement("All");
		typeComboBoxModel.addElement("First");
		typeComboBoxModel.addElement("n-th");
		typeComboBoxModel.addElement("(Last-n)th");
		typeComboBoxModel.addElement("Last");
		
		if(descriptionText != null) this.descriptionLabel = ComponentFactory.label(descriptionText);
		this.typeComboBox = ComponentFactory.combobox(typeComboBoxModel);
		
		// The plural form appears only while All is selected; for example, with showTheAll true
		// the initial label reads occurrences of.
		String plural = ""; if(typeComboBox.getSelectedItem().equals("All")) plural = "s";
		this.occurrenceOfLabel = ComponentFactory.label(" occurrence"+plural+" of ");
		this.occurrenceOfLabel.setPreferredSize(new Dimension(100,10));
		
		this.nLabel = ComponentFactory.label(" Where n=");
		// n runs from 1 to 99 and starts at 1.
		this.nSpinner = ComponentFactory.spinner(new SpinnerNumberModel(1,1,99,1));
		
		// This panel is passed in; its getModuleInputParameters forwards to the outer listener.
		this.valuePanel = new ValuePanel(this, null, null);
		
		// The initial type is All or First, so the n label and spinner start hidden.
		updateNvisibility();
	}
	
	/**
	 * Sets up the panel's layout.<br>
	 */
	private void initLayout() {
		layout = new SpringLayout();
		setLayout(layout);
		
		if(this.descriptionLabel != null) {
			add(this.descriptionLabel);
			layout.putConstraint(this.north, this.descriptionLabel, 0, this.north, this);
			layout.putConstraint(this.west, this.descriptionLabel, 0, this.west, this);
			
			add(this.typeComboBox);
			layout.putConstraint(this.north, this.typeComboBox, vDist, this.south, this.descriptionLabel);
			layout.putConstraint(this.west, this.typeComboBox, 0, this.west, this);
		}
		else {
			add(this.typeComboBox);
			layout.putConstraint(this.north, this.typeComboBox, 0, this.north, this);
			layout.putConstraint(this.west, this.typeComboBox, 0, this.west, this);
		}
		
		add(this.occurrenceOfLabel);
		// The text line sits 4 px below the box and is indented 5 px from the box's left edge.
		layout.putConstraint(this.north, this.occurrenceOfLabel, dist-1, this.south, this.typeComboBox);
		layout.putConstraint(this.west, this.occurrenceOfLabel, dist, this.west, this.typeComboBox);
		
		add(this.nLabel);
		// nLabel is pushed 4 px down from the box top and the spinner is pulled 4 px back up from
		// the label, so the spinner's top lines up with the box's top.
		layout.putConstraint(this.north, this.nLabel, dist-1, this.north, this.typeComboBox);
		layout.putConstraint(this.west, this.nLabel, dist, this.east, this.typeComboBox);
		
		add(this.nSpinner);
		layout.putConstraint(this.north, this.nSpinner, -(dist-1), this.north, this.nLabel);
		layout.putConstraint(this.west, this.nSpinner, 0, this.east, this.nLabel);
		
		add(this.valuePanel);
		layout.putConstraint(this.north, this.valuePanel, vDist, this.south, this.occurrenceOfLabel);
		// The -5 offset cancels the text line's 5 px indent and aligns the value panel with the
		// box's left edge; its east edge follows the panel's, so it spans the remaining width.
		layout.putConstraint(this.west, this.valuePanel, -dist, this.west, this.occurrenceOfLabel);
		layout.getConstraints(this.valuePanel).setConstraint(this.east, layout.getConstraint(this.east, this));
	}
	
	/**
	 * Sets up the various listeners of the components.<br>
	 */
	private void initListeners() {
		
		typeComboBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Combo boxes also fire DESELECTED for the old item; acting only on SELECTED makes
				// one change notify once.
				if(e.getStateChange() == ItemEvent.SELECTED) {
					String plural = ""; if(typeComboBox.getSelectedItem().equals("All")) plural = "s";
					occurrenceOfLabel.setText(" occurrence"+plural+" of");
					updateNvisibility();
					transformationChanged();
				}
				
			}
		});
		
		this.nSpinner.addChangeListener(new ChangeListener(){

			@Override
			public void stateChanged(ChangeEvent ce) {
				transformationChanged();
			}

		});
	}
	
	/**
	 * Populates the various components from a TransformationOccurrence.<br>
	 * 
	 * @param occurrence the TransformationOccurrence to consume
	 */
	public void populateData(TransformationOccurrence occurrence) {
		String type = occurrence.getType();
		// On a non-editable box, setSelectedItem ignores a value that is not in the list, such as
		// All when showTheAll is false, and keeps the previous selection; a real change fires the
		// item listener, which notifies.
		typeComboBox.setSelectedItem(type);
		// n is restored only for counted types; otherwise the spinner keeps its current value,
		// which getTransformationOccurrence then ignores.
		if(type.equals("n-th") || type.equals("(Last-n)th"))
			nSpinner.setValue(occurrence.getN());
		this.valuePanel.populateData(occurrence.getArgument());
	}
	
	/**
	 * Updates the visibility of the nSpinner and nLabel components based on OccurrenceType.<br>
	 */
	private void updateNvisibility() {
		String type = (String) typeComboBox.getSelectedItem();
		boolean visible = false;
		// Only n-th and (Last-n)th use n.
		if(type.equals("n-th") || type.equals("(Last-n)th")) visible = true;
		nSpinner.setVisible(visible);
		nLabel.setVisible(visible);
	}

	@Override
	public void transformationChanged(JPanel panel) {
		transformationChanged();
	}
	
	/**
	 * Every notification names this panel as its source, including those forwarded from the value
	 * panel.
	 */
	private void transformationChanged() {
		this.changeListener.transformationChanged(this);
	}

	/**
	 * Returns the represented TransformationOccurrence based on the components' state.<br>
	 * 
	 * @return the TransformationOccurrence represented from the components' state
	 */
	public TransformationOccurrence getTransformationOccurrence() {
		// A fresh object is built on each call; for example, type n-th with the spinner at 3
		// yields N 3, while Last leaves N unset and carries only the type and argument.
		TransformationOccurrence ret = new TransformationOccurrence();
		String type = (String) typeComboBox.getSelectedItem();
		ret.setType(type);
		if(type.equals("n-th") || type.equals("(Last-n)th"))
			ret.setN((Integer) nSpinner.getValue());
		ret.setArgument(this.valuePanel.getTransformationArgument());
		return ret;
	}
	
	@Override
	public List<ConcreteParameter> getModuleInputParameters() {
		return changeListener.getModuleInputParameters();
	}
	
}
