/*
 * Lists the functions a condition may call on a File or Directory parameter: exists() and isdir()
 * are boolean tests, and length() gives a value to compare.
 */
package common.conditions;

import java.util.ArrayList;
import java.util.List;

/**
 * The functions of File and Directory parameters.
 */
public class FileFunction {

    public static List<PPLFunction> getSupportedFunctions() {
        List<PPLFunction> ret = new ArrayList<PPLFunction>();
        ret.add(new PPLFunction("exists()", true));
        ret.add(new PPLFunction("isdir()", true));
        ret.add(new PPLFunction("length()", false));
        return ret;
    }
}
