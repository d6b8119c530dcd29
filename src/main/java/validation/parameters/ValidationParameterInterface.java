package validation.parameters;

/**
 * One result of a validation check on a parameter.
 */
public interface ValidationParameterInterface {

	/**
	 * @return false when the check found a problem
	 */
	public boolean isValid();

	/**
	 * @return the ID of the module checked
	 */
	public String getModuleID();

	/**
	 * @return the name of the parameter checked
	 */
	public String getParameterName();

	/**
	 * @return a sentence telling what was found
	 */
	public String getMessage();
}
