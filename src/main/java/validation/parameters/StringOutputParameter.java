/*
 * Reports a non-file output parameter that was given values. The message is built from the
 * parameter's name and type, and the module supplies the ID.
 */
package validation.parameters;

import data.module.Module;
import data.parameter.Parameter;

/**
 * An output parameter that is given values although only File and Directory outputs take them.
 */
public class StringOutputParameter implements ValidationParameterInterface {

	private final Parameter parameter;
	private final Module module;
	private final String value;

	public StringOutputParameter(Parameter parameter, Module module, String value) {
		this.parameter = parameter;
		this.module = module;
		this.value = value;
	}

	/**
	 * Keeps the offending value for callers; the message does not include it.
	 */
	public String getValue() {
		return value;
	}

	@Override
	public boolean isValid() {
		// Always false: any instance is a problem.
		return false;
	}

	@Override
	public String getModuleID() {
		return module.getID();
	}

	@Override
	public String getParameterName() {
		return parameter.getName();
	}

	@Override
	public String getMessage() {
		return "Output parameter \"" + parameter.getName() + "\" of type " + parameter.getParameterType()
			+ " takes no values; only File and Directory outputs do";
	}
}
