/*
 * Edits where a transformation places its new value: either at a numeric index, or before or after
 * some occurrence, the latter being handled by an embedded OccurrencePanel. The constructor builds
 * the components, lays them out and installs the listeners before it loads the given location, so
 * loading already sends change notifications. Edits in the index spinner, the radio buttons or the
 * nested occurrence panel all end in the outer listener's transformationChanged, with this panel
 * as the source. getTransformationLocation rebuilds a fresh TransformationLocation from the
 * current widget state instead of changing the one passed in.
 */
package ui.gui.panels.transformations;

import data.parameter.ConcreteParameter;
import data.transformation.TransformationLocation;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ui.gui.ComponentFactory;
import ui.gui.listeners.TransformationChangeListener;

/**
 * Mask panel for the location part of transformations.<br>
 * This panel is reusable.
 */
public class LocationPanel extends JPanel implements TransformationChangeListener {
	
	static final long serialVersionUID = 1L;
	
	private JLabel descriptionLabel;
	
	private JLabel indexLabel;
	private JSpinner indexSpinner;
	private ButtonGroup buttonGroup;
	private JRadioButton beforeRButton;
	private JRadioButton afterRButton;
	private JRadioButton indexRButton;
	
	private OccurrencePanel occurrencePanel;
	
	/**
	 * Only seeds the widgets; getTransformationLocation never writes back to it.
	 */
	private TransformationLocation location;
	
	private final TransformationChangeListener changeListener;
	
	private String descriptionText;
	
	private boolean ignoreEvents;
	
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
	 * @param changeListener the listener informed about changes
	 * @param location the location represented by the panel
	 * @param description the description text, or null
	 */
	public LocationPanel(TransformationChangeListener changeListener, TransformationLocation location, String description) {
		this.changeListener = changeListener;
		this.location = location;
		
		// The description is wrapped in html tags so the label renders the caller's markup, such
		// as the bold text and line break in the default prompt; a null description stays null.
		if(description != null)
			this.descriptionText = "<html>" + description + "</html>";
		else 
			this.descriptionText = null;
		
		initComponents();
		initLayout();
		initListeners();
		populateData();
		setPreferredSize(new Dimension(100,150));
	}
	
	/**
	 * Convenience form that passes the default bold WHERE? prompt to the main constructor.
	 */
	public LocationPanel(TransformationChangeListener changeListener, TransformationLocation location) {
		this(changeListener, location, "<b>WHERE?</b><br/>Please select the location for the new value.");
	}
	
	/**
	 * Initializes the components of the panel.<br>
	 */
	private void initComponents() {
		this.descriptionLabel = ComponentFactory.label(this.descriptionText);
		this.indexRButton = ComponentFactory.radiobutton("At Index");
		
		this.beforeRButton = ComponentFactory.radiobutton("Before");
		this.afterRButton = ComponentFactory.radiobutton("After");
		
		// Index is the default mode, so a location whose type is not Index, Before or After leaves
		// the panel in index mode with the spinner at 0.
		this.indexRButton.setSelected(true);
		
		this.indexLabel = ComponentFactory.label("Index:");
		// Indexes run from 0 to 9999 in steps of 1; the model holds Integer values, which the cast
		// in getTransformationLocation relies on.
		this.indexSpinner = ComponentFactory.spinner(new SpinnerNumberModel(0,0,9999,1));
		// The nested panel gets this panel as its listener, so its edits arrive through
		// transformationChanged(JPanel) and are passed outward; getOccurrence is read here, so
		// location must be non-null.
		this.occurrencePanel = new OccurrencePanel(this.location.getOccurrence(),this);
		// Hidden because index mode is selected first; radioButtonChanged swaps it with the index
		// label and spinner.
		this.occurrencePanel.setVisible(false);
		
		// The group keeps only one of the three modes selected, which getTransformationLocation
		// relies on when it falls back to After.
		buttonGroup = new ButtonGroup();
		buttonGroup.add(this.indexRButton);
		buttonGroup.add(this.beforeRButton);
		buttonGroup.add(this.afterRButton);
	}
	
	/**
	 * Sets up the panel's layout.<br>
	 */
	private void initLayout() {
		this.layout = new SpringLayout();
		setLayout(this.layout);
		
		add(this.descriptionLabel);
		layout.putConstraint(this.north, this.indexRButton, 0, this.north, this);
		layout.putConstraint(this.west, this.indexRButton, 0, this.west, this);
		
		add(this.indexRButton);
		// The radio row sits vDist (8 px) below the description label.
		layout.putConstraint(this.north, this.indexRButton, vDist, this.south, this.descriptionLabel);
		layout.putConstraint(this.west, this.indexRButton, 0, this.west, this);
		
		add(this.beforeRButton);
		layout.putConstraint(this.north, this.beforeRButton, 0, this.north, this.indexRButton);
		layout.putConstraint(this.west, this.beforeRButton, dist, this.east, this.indexRButton);
		
		add(this.afterRButton);
		layout.putConstraint(this.north, this.afterRButton, 0, this.north, this.indexRButton);
		layout.putConstraint(this.west, this.afterRButton, dist, this.east, this.beforeRButton);
		
		add(occurrencePanel);
		// The occurrence panel and the index label and spinner share the same slot below the radio
		// row; radioButtonChanged shows only one of the two at a time.
		layout.putConstraint(this.north, this.occurrencePanel, vDist, this.south, this.indexRButton);
		layout.putConstraint(this.west, this.occurrencePanel, 0, this.west, this);
		// Tying its east edge to the panel's east edge stretches it across the full panel width.
		layout.getConstraints(this.occurrencePanel).setConstraint(this.east, layout.getConstraint(this.east, this));
		
		add(this.indexLabel);
		layout.putConstraint(this.north, this.indexLabel, vDist,this.south, this.indexRButton);
		layout.putConstraint(this.west, this.indexLabel, 0, this.west, this);
		
		add(this.indexSpinner);
		layout.putConstraint(this.north, this.indexSpinner, 0, this.north, this.indexLabel);
		layout.putConstraint(this.west, this.indexSpinner, dist, this.east, this.indexLabel);
		
		validate();
	}
	
	/**
	 * Sets up the various listeners of the components.<br>
	 */
	private void initListeners() {
		// Calling setSelected from code fires no action event, so these listeners react only to
		// user clicks; populateData therefore calls radioButtonChanged itself.
		this.afterRButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent ae) {
				radioButtonChanged();					
			}});
		
		this.beforeRButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent ae) {	
				radioButtonChanged();
			}
			
		});
		
		this.indexRButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent ae) {	
				radioButtonChanged();
			}
			
		});
		
		// Every spinner change, including the setValue in populateData, notifies the outer
		// listener.
		this.indexSpinner.addChangeListener(new ChangeListener(){

			@Override
			public void stateChanged(ChangeEvent ce) {
				transformationChanged();
			}
			
		});
	}
	
	/**
	 * Populates the panel with the data of the represented location, if there is one.<br>
	 */
	private void populateData() {
		this.ignoreEvents = true;
		if(this.location != null) {
			// Index restores the spinner value; Before or After selects its button, shows the
			// occurrence area and then loads the stored occurrence.
			String type = location.getType();
			if(type.equals("Index")) {
				this.indexRButton.setSelected(true);
				this.indexSpinner.setValue(location.getIndex());
			}
			else if(type.equals("Before") || type.equals("After")) {
				if(type.equals("Before"))
					this.beforeRButton.setSelected(true);
				else
					this.afterRButton.setSelected(true);
				// Needed because setSelected does not trigger the action listeners; without it the
				// occurrence panel would stay hidden.
				radioButtonChanged();
				this.occurrencePanel.populateData(location.getOccurrence());
			}
		}
		ignoreEvents = false;
	}

	/**
	 * To be called when one of the radio buttons change for a readjustment of components.<br>
	 */
	private void radioButtonChanged() {
		// Toggles which input area is visible, then notifies the listener, because the selected
		// mode is itself part of the resulting location.
		if(indexRButton.isSelected()) {
			this.occurrencePanel.setVisible(false);
			this.indexLabel.setVisible(true);
			this.indexSpinner.setVisible(true);
		}
		else {
			this.occurrencePanel.setVisible(true);
			this.indexLabel.setVisible(false);
			this.indexSpinner.setVisible(false);
		}
		
		transformationChanged(this);
	}
	
	/**
	 * Returns the TransformationLocation object currently represented by this panel.
	 * 
	 * @return the represented TransformationLocation object
	 */
	public TransformationLocation getTransformationLocation() {
		// A new object is built on each call; for example, with Before selected it gets type
		// Before plus the nested panel's occurrence, and no index is set.
		TransformationLocation ret = new TransformationLocation();
		if(indexRButton.isSelected()) {
			ret.setType("Index");
			ret.setIndex((Integer) this.indexSpinner.getValue());
		}
		else {
			// Any mode other than Index or Before is reported as After, relying on the button
			// group.
			if(this.beforeRButton.isSelected()) ret.setType("Before");
			else ret.setType("After");
			ret.setOccurrence(this.occurrencePanel.getTransformationOccurrence());
		}
		return ret;
	}
	
	/**
	 * Informs the listener that a change in the transformation has been made.<br>
	 */
	private void transformationChanged() {
		// Every notification names this LocationPanel as its source, even when it started in the
		// nested occurrence panel.
		this.changeListener.transformationChanged(this);
	}

	@Override
	public void transformationChanged(JPanel panel) {
		transformationChanged();
	}

	/**
	 * Answered by the outer listener, so nested panels see the same parameter list as the owner of
	 * this panel.
	 */
	@Override
	public List<ConcreteParameter> getModuleInputParameters() {
		return changeListener.getModuleInputParameters();
	}
}
