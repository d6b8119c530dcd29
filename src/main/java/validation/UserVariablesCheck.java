/*
 * Finds {$name} references in parameter values. variableInterpretedValue gathers the names from
 * raw values into one set kept across calls, and validVariableCheck flags a value whose
 * interpreted form still holds a reference.
 */
package validation;

import data.Variable;
import data.module.Module;
import data.parameter.Parameter;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import validation.parameters.IOParameter;

/**
 * Checks the workflow variables that parameter values refer to with {$name}: a value whose
 * references do not all resolve is a problem, and the names referred to are collected.
 */
public class UserVariablesCheck {

	/**
	 * Matches "{$", then a name with no brace or dollar sign, then "}". In "{$dir}/a.txt", group 1
	 * is dir.
	 */
	private static final Pattern REFERENCE = Pattern.compile("\\{\\$([^{}$]+)\\}");

	private final Set<String> usedVariables = new LinkedHashSet<String>();

	/**
	 * Records the workflow variables the value refers to.
	 */
	public void variableInterpretedValue(Variable v) {
		if (v.getRawValue() == null) {
			return;
		}
		Matcher m = REFERENCE.matcher(v.getRawValue());
		while (m.find()) {
			usedVariables.add(m.group(1));
		}
	}

	/**
	 * @return a problem when a reference in the value stays unresolved (no such variable, or one
	 *         without a value), else null
	 */
	public IOParameter validVariableCheck(Module m, Parameter p, Variable v) {
		String interpreted = v.getInterpretedValue();
		// Any reference still present after interpretation is taken as unresolved, and the raw
		// value becomes the reported location.
		if (interpreted != null && REFERENCE.matcher(interpreted).find()) {
			return new IOParameter(p, p.getName(), false, m.getID(), v.getRawValue(), "undefinedVariable");
		}
		return null;
	}

	/**
	 * @return the names of the workflow variables that the checked values refer to
	 */
	public Set<String> getUsedVariables() {
		// Returns the set itself, in first-seen order and without duplicates.
		return usedVariables;
	}
}
