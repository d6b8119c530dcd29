/*
 * An immutable pair of a function's source text and whether it is boolean, built by the function
 * lists of this package, which match on getName.
 */
package common.conditions;

/**
 * A function that conditions may call on a parameter, written as it appears in the source code,
 * for example length() or startsWith(""); boolean functions are conditions on their own, the
 * others give a value to compare.
 */
public class PPLFunction {

    private final String name;
    private final boolean isBoolean;

    public PPLFunction(String name, boolean isBoolean) {
        this.name = name;
        this.isBoolean = isBoolean;
    }

    public String getName() {
        return name;
    }

    public boolean isBoolean() {
        return isBoolean;
    }

    @Override
    public String toString() {
        return name;
    }
}
