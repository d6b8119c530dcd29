/*
 * Subclasses the general parameter browser, passing the conditional module and false to its
 * constructor and adding no behaviour of its own.
 */
package ui.gui.panels;

import data.module.ConditionalModule;

import javax.swing.JDialog;

/**
 * The parameter browser for a conditional module: its inputs (the values the condition tests)
 * and its outputs (which receive the inputs when the condition is true or false). It works as the
 * general parameter browser, without per-parameter transformations, which conditions do not use.
 */
public class EditConditionalParametersPanel extends EditModuleParametersPanel {

	private static final long serialVersionUID = 1L;

	public EditConditionalParametersPanel(JDialog owner, ConditionalModule m) {
		super(owner, m, false);
	}
}
