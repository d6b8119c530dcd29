/*
 * Maps each parameter id to its own ordered list of arguments, kept in the order the ids were
 * first set.
 */
package translation.matrix;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import translation.ParameterArgument;

/**
 * The resolved arguments of one node, per parameter id (<moduleId>.<paramName>): every argument
 * a parameter receives, in order, across all instances, or one instance's share of them.
 */
public class ParameterArgumentMatrix {

    private final Map<String, List<ParameterArgument>> arguments = new LinkedHashMap<String, List<ParameterArgument>>();

    /**
     * The arguments of a parameter, or null when the parameter has none recorded.
     */
    public List<ParameterArgument> getArguments(String paramId) {
        return arguments.get(paramId);
    }

    public void setArguments(String paramId, List<ParameterArgument> args) {
        // Stores a copy, so later changes to the caller's list do not reach the matrix; setting an
        // id again replaces its list but keeps its first position.
        arguments.put(paramId, new LinkedList<ParameterArgument>(args));
    }

    public Set<String> getParameterIds() {
        return arguments.keySet();
    }

    public void clear() {
        arguments.clear();
    }
}
