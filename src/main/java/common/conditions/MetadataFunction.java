/*
 * Lists the functions a condition may call on the metadata of a value, three boolean tests and one
 * that gives a value, and checks a function text against the non-boolean ones.
 */
package common.conditions;

import java.util.ArrayList;
import java.util.List;

/**
 * The functions on the metadata that comes with a parameter's value.
 */
public class MetadataFunction {

    public static List<PPLFunction> getSupportedFunctions() {
        List<PPLFunction> ret = new ArrayList<PPLFunction>();
        ret.add(new PPLFunction("hasMetadata()", true));
        ret.add(new PPLFunction("runXQuery(\"\")", true));
        ret.add(new PPLFunction("belongsToGroup(\"\")", true));
        ret.add(new PPLFunction("getElementValue(\"\")", false));
        return ret;
    }

    /**
     * @param canonical the function's name followed by ("")
     */
    public static boolean isSupportedNonBooleanFunction(String canonical) {
        // A new list is built on every call, and the match is exact text, so getElementValue("")
        // matches but getElementValue("x") does not.
        for (PPLFunction f : getSupportedFunctions()) {
            if (!f.isBoolean() && f.getName().equals(canonical)) {
                return true;
            }
        }
        return false;
    }
}
