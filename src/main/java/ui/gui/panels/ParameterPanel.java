/*
 * Lets a parameter editor tell each sub-tab which parameter row is selected.
 */
package ui.gui.panels;

import data.parameter.ConcreteParameter;

/**
 * A sub-tab of a parameter editor, told which parameter row is selected (null for none).
 */
public interface ParameterPanel {

	public void parameterTableRowChanged(ConcreteParameter cp);
}
