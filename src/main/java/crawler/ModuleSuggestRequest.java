/*
 * Builds a serializable query for modules that could connect to a given module and answers it
 * against candidate modules. The constructor keeps the module's ID and a stripped copy of its
 * outputs (SUCCESSOR) or inputs (PREDECESSOR); matches pairs each kept parameter with the
 * candidate's opposite side and asks WorkflowDesigner.canBeConnected about the pair.
 */
package crawler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import data.module.Module;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import ui.gui.workflow.WorkflowDesigner;

/**
 * A request for modules that could follow (successor) or precede (predecessor) a module. It
 * carries the types of the module's outputs (successor) or inputs (predecessor), which the
 * module's server matches against its library.
 */
public class ModuleSuggestRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		SUCCESSOR, PREDECESSOR
	}

	private final Type requestType;
	private final String moduleID;
	private final List<Parameter> parameters = new ArrayList<Parameter>();

	public ModuleSuggestRequest(Type requestType, Module module) {
		this.requestType = requestType;
		this.moduleID = module.getID();
		// Inputs are the default side; only SUCCESSOR switches to the outputs.
		List<Parameter> offered = module.getInputs();
		if (requestType == Type.SUCCESSOR) {
			offered = module.getOutputs();
		}
		for (Parameter p : offered) {
			// Each parameter is reduced to its direction, type and file types, so the request
			// carries neither values nor a link to the module itself.
			ConcreteParameter c = new ConcreteParameter();
			c.setInput(p.isInput());
			c.setParameterType(p.getParameterType());
			c.getFileTypes().addAll(p.getFileTypes());
			parameters.add(c);
		}
	}

	public Type getRequestType() {
		return requestType;
	}

	public String getModuleID() {
		return moduleID;
	}

	/**
	 * Whether an output of the module could feed an input of the candidate (successor), or an
	 * output of the candidate an input of the module (predecessor).
	 */
	public boolean matches(Module candidate) {
		// The opposite side of the candidate: its inputs for SUCCESSOR, its outputs for
		// PREDECESSOR.
		List<Parameter> candidates = candidate.getOutputs();
		if (requestType == Type.SUCCESSOR) {
			candidates = candidate.getInputs();
		}
		for (Parameter mine : parameters) {
			for (Parameter theirs : candidates) {
				// A null result is taken as "can connect", and the first such pair is enough; with
				// no kept parameters the answer is false.
				if (WorkflowDesigner.canBeConnected(mine, theirs, 0, true) == null) {
					return true;
				}
			}
		}
		return false;
	}
}
