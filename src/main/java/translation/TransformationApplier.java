/*
 * Folds a list of string transformations over a value, and each result feeds the next. Locations
 * and occurrences become character indexes through position, pick and occurrences. Every argument
 * goes through argumentValue, which returns either a literal or an input parameter's value. A
 * missing match leaves the value unchanged, except in substring, which then gives "".
 */
package translation;

import data.transformation.AppendTransformation;
import data.transformation.InsertTransformation;
import data.transformation.ReplaceTransformation;
import data.transformation.SubstringTransformation;
import data.transformation.Transformation;
import data.transformation.TransformationArgument;
import data.transformation.TransformationLocation;
import data.transformation.TransformationOccurrence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Applies a transformer module's string operations (append, insert, replace, substring) to a
 * value. Arguments of type "Parameter value" take the value that the named input parameter has in
 * the same instance.
 */
public class TransformationApplier {

    /**
     * Applies the transformations in list order.
     *
     * @param value the starting value
     * @param inputValues input parameter name to its value in this instance
     */
    public static String apply(String value, List<Transformation> transformations, Map<String, String> inputValues) {
        // A null start value becomes "", so every transformation works on a non-null string.
        String ret = value == null ? "" : value;
        if (transformations == null) {
            return ret;
        }
        for (Transformation t : transformations) {
            ret = apply(ret, t, inputValues);
        }
        return ret;
    }

    public static String apply(String value, Transformation t, Map<String, String> inputValues) {
        if (t instanceof AppendTransformation) {
            // Example: "img" with the literal argument ".nii" gives "img.nii".
            return value + argumentValue(((AppendTransformation) t).getArgument(), inputValues);
        } else if (t instanceof InsertTransformation) {
            InsertTransformation it = (InsertTransformation) t;
            int at = position(value, it.getLocation(), inputValues);
            // When the location's occurrence is missing, nothing is inserted and the call does not
            // fail.
            if (at < 0) {
                return value;
            }
            return value.substring(0, at) + argumentValue(it.getArgument(), inputValues) + value.substring(at);
        } else if (t instanceof ReplaceTransformation) {
            ReplaceTransformation rt = (ReplaceTransformation) t;
            TransformationOccurrence occ = rt.getFindOccurrence();
            String find = argumentValue(occ.getArgument(), inputValues);
            String replacement = argumentValue(rt.getReplaceArgument(), inputValues);
            // An empty find string gives no occurrences, so replace then leaves the value
            // unchanged.
            List<Integer> found = occurrences(value, find);
            if (found.isEmpty()) {
                return value;
            }
            if (TransformationOccurrence.ALL.equals(occ.getType())) {
                StringBuilder sb = new StringBuilder();
                int from = 0;
                // Example: "a-b-c" with find "-" and replacement "+" finds [1, 3]. The loop
                // appends "a+" and "b+", then the tail "c", giving "a+b+c".
                for (int i : found) {
                    sb.append(value, from, i).append(replacement);
                    from = i + find.length();
                }
                sb.append(value.substring(from));
                return sb.toString();
            }
            // For a single replacement, pick chooses one start; an n out of range leaves the value
            // unchanged.
            int i = pick(found, occ);
            if (i < 0) {
                return value;
            }
            return value.substring(0, i) + replacement + value.substring(i + find.length());
        } else if (t instanceof SubstringTransformation) {
            SubstringTransformation st = (SubstringTransformation) t;
            int from = position(value, st.getFrom(), inputValues);
            int to = position(value, st.getTo(), inputValues);
            // Example: "sub_01.nii" with from after the first "_" (4) and to before the last "."
            // (6) gives "01". A missing end, or to before from, gives "".
            if (from < 0 || to < 0 || to < from) {
                return "";
            }
            return value.substring(from, to);
        }
        // TYPE_NONE and unknown kinds change nothing
        return value;
    }

    private static String argumentValue(TransformationArgument arg, Map<String, String> inputValues) {
        if (arg == null || arg.getValue() == null) {
            return "";
        }
        if (TransformationArgument.PARAM_VAL.equals(arg.getType())) {
            // A parameter missing from the map, or a null map, reads as "" and never as the
            // parameter's name.
            String v = inputValues == null ? null : inputValues.get(arg.getValue());
            return v == null ? "" : v;
        }
        return arg.getValue();
    }

    /**
     * The index a location stands for, clamped to the value; -1 when its occurrence is missing.
     */
    private static int position(String value, TransformationLocation loc, Map<String, String> inputValues) {
        if (loc == null || TransformationLocation.INDEX.equals(loc.getType())) {
            // A null location means the start. An index is clamped, so 10 on "abc" gives 3 and -2
            // gives 0.
            int index = loc == null ? 0 : loc.getIndex();
            return Math.max(0, Math.min(index, value.length()));
        }
        TransformationOccurrence occ = loc.getOccurrence();
        String find = argumentValue(occ.getArgument(), inputValues);
        int i = pick(occurrences(value, find), occ);
        if (i < 0) {
            return -1;
        }
        // For "a_b" and find "_", AFTER gives 2 (past the match) and any other type gives the
        // start, 1.
        return TransformationLocation.AFTER.equals(loc.getType()) ? i + find.length() : i;
    }

    /**
     * The start of the chosen occurrence: first, n-th (from 1), (last-n)-th, last; "all" means
     * the first where one position is needed.
     */
    private static int pick(List<Integer> found, TransformationOccurrence occ) {
        if (found.isEmpty()) {
            return -1;
        }
        String type = occ.getType();
        int k;
        if (TransformationOccurrence.NTH.equals(type)) {
            // N counts from 1, so n = 2 on [1, 3] picks 3; n = 0 gives k = -1 and so -1.
            k = occ.getN() - 1;
        } else if (TransformationOccurrence.LAST_NTH.equals(type)) {
            // Example: with three occurrences and n = 1, k = 1 picks the middle one; n = 0 picks
            // the last.
            k = found.size() - 1 - occ.getN();
        } else if (TransformationOccurrence.LAST.equals(type)) {
            k = found.size() - 1;
        } else {
            // FIRST, ALL and unknown types take the first occurrence.
            k = 0;
        }
        return k >= 0 && k < found.size() ? found.get(k) : -1;
    }

    /**
     * Start indexes of the non-overlapping occurrences of find, left to right.
     */
    private static List<Integer> occurrences(String value, String find) {
        List<Integer> ret = new ArrayList<Integer>();
        if (find == null || find.length() == 0) {
            return ret;
        }
        int i = value.indexOf(find);
        while (i >= 0) {
            ret.add(i);
            // The search resumes after the whole match, so "aaaa" with "aa" gives [0, 2], not [0,
            // 1, 2].
            i = value.indexOf(find, i + find.length());
        }
        return ret;
    }
}
