/*
 * Carries a validation problem's message together with the module and parameter it concerns.
 * Validation builds one with null for both when a required variable is empty.
 */
package validation.exceptions;

import data.module.Module;
import data.parameter.Parameter;

/**
 * A problem found while validating a workflow, with the module and parameter it concerns (either
 * may be null).
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Module module;
	private final Parameter parameter;

	public ValidationException(String message, Module module, Parameter parameter) {
		super(message);
		this.module = module;
		this.parameter = parameter;
	}

	public Module getModule() {
		return module;
	}

	public Parameter getParameter() {
		return parameter;
	}
}
