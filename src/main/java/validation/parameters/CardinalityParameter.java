/*
 * Holds the numbers of a cardinality mismatch and turns them into a message; it is always a failed
 * result.
 */
package validation.parameters;

/**
 * A parameter whose number of values does not fit: the count of values given, the number of
 * values one run takes (its cardinality) and, for a bound check, the number of values the
 * workflow delivers (0 when only the cardinality is checked).
 */
public class CardinalityParameter implements ValidationParameterInterface {

	private final int count;
	private final int cardinality;
	private final int expected;
	private final String moduleID;
	private final String parameterName;
	private final String kind;

	public CardinalityParameter(int count, int cardinality, int expected, String moduleID, String parameterName,
			String kind) {
		this.count = count;
		this.cardinality = cardinality;
		this.expected = expected;
		this.moduleID = moduleID;
		this.parameterName = parameterName;
		this.kind = kind;
	}

	public String getKind() {
		return kind;
	}

	@Override
	public boolean isValid() {
		// Always false, so every instance counts as a problem when the results are scanned.
		return false;
	}

	@Override
	public String getModuleID() {
		return moduleID;
	}

	@Override
	public String getParameterName() {
		return parameterName;
	}

	@Override
	public String getMessage() {
		// A positive expected count selects the bound message: count 3 with expected 4 gives "is
		// given 3 value(s) but receives 4". Otherwise, count 3 with cardinality 2 reports that 3
		// is not a multiple of 2.
		if (expected > 0) {
			return "Parameter \"" + parameterName + "\" is given " + count + " value(s) but receives " + expected;
		}
		return "Parameter \"" + parameterName + "\" is given " + count + " value(s), not a multiple of its cardinality "
			+ cardinality;
	}
}
