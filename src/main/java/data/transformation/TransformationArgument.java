/*
 * Holds one transformation input, either a custom literal or a parameter-value reference; the
 * no-argument form starts as an empty custom value.
 */
package data.transformation;

public class TransformationArgument {
	
	public static final String CUSTOM_VAL = "Custom value";
	public static final String PARAM_VAL = "Parameter value";
	
	private String type;
	private String value;
	
	public TransformationArgument() {
		type = CUSTOM_VAL;
		value = "";
	}
	
	public TransformationArgument(String type, String value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Gets the described value.
	 * 
	 */
	public String getDescribedValue() {
		String ret = "";
		// Custom values are quoted and parameter values bracketed, e.g. value n reads "n" or the
		// value of [n]; any other type gives empty text, and a null type throws.
		if (type.equals(PARAM_VAL)) {
			ret = "the value of [" + value + "]";
		}
		else if (type.equals(CUSTOM_VAL)) {
			ret = "\"" + value + "\"";
		}
		return ret;
	}
	
	@Override
	public TransformationArgument clone() {
		return new TransformationArgument(type, value);
	}

}
