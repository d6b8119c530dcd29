/*
 * Lists the functions a condition may call on a String or Enumerated parameter: three boolean text
 * tests, each written with an empty quoted argument, and length(), which gives a value.
 */
package common.conditions;

import java.util.ArrayList;
import java.util.List;

/**
 * The functions of String and Enumerated parameters.
 */
public class StringFunction {

    public static List<PPLFunction> getSupportedFunctions() {
        List<PPLFunction> ret = new ArrayList<PPLFunction>();
        ret.add(new PPLFunction("startsWith(\"\")", true));
        ret.add(new PPLFunction("endsWith(\"\")", true));
        ret.add(new PPLFunction("contains(\"\")", true));
        ret.add(new PPLFunction("length()", false));
        return ret;
    }
}
