package ui.gui.listeners;

import data.parameter.ConcreteParameter;

import java.util.List;

import javax.swing.JPanel;

/**
 * Lets transformer panels report changes and ask for the module's input parameters.
 */
public interface TransformationChangeListener {

	/**
	 * Lets the listener know that a panel's transformation
	 * changed.
	 * @param changedPanel the panel whose transformation changed
	 */
	public void transformationChanged(JPanel changedPanel);
	
	/**
	 * Informs the listener of the input parameters which
	 * the transformer will be using.
	 * @return the module's input parameters
	 */
	public List<ConcreteParameter> getModuleInputParameters();
	
}
