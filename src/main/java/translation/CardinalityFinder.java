package translation;

import data.URL;
import data.Variable;
import data.module.ConditionalModule;
import data.module.DataModule;
import data.module.LoopGroup;
import data.module.Module;
import data.module.StudyGroup;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import execution.ExecutionGraph;
import execution.node.ExecutableNode;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import util.ListReader;
import util.StudyModuleUtils;

/**
 *
 * Determines the cardinalities of modules
 *
 */
public class CardinalityFinder {

    /**
     * Find the number of times a given node should be executed. If the node
     * is a data module or is complete and already has a cardinality, that
     * cardinality is returned.
     *
     * @param enode
     * @return - number of executions
     */
    public static int findNodeCardinality(ExecutableNode enode) throws IOException {
        // A negative stored cardinality means not yet known. A data module or complete node
        // without one falls through to the full computation below and skips the loop-group
        // shortcut.
        Module m = enode.getModule();
        if (m instanceof DataModule || enode.isComplete()) {
            int precomputed = enode.getCardinality();
            if (precomputed >= 0) {
                return precomputed;
            }
        }

        else if(m instanceof LoopGroup) {
            // A loop group runs once per iterator argument. If those arguments are not present yet
            // (null), the count is computed from the parameters instead.
            List<ParameterArgument> paramArgs = enode.getParameterArguments(m.getID() +"." + LoopGroup.ITERATOR_PARAM_ID);
            if(paramArgs != null) {
                int cardinality = paramArgs.size();
                enode.setCardinality(cardinality);
                return cardinality;
            }
        }

        // if we are here, then we still need to compute the cardinality
        // of the node
        List<Integer> parameterCardinalities = new LinkedList<Integer>();
        int finalCardinality = 1;

        List<Parameter> parameters = enode.getParameters();
        for (Parameter p : parameters) {
            // all values for Groovy variables and literal parameters
            if (p.isInput() && p.isEnabled()) {
                int parameterMultiplicity = getParameterMultiplicity(p, enode);
                // When the parameter cardinality is unknown, the incoming count becomes the
                // parameter's own cardinality and the parameter adds 1, so it does not multiply
                // the node count. Parameters reaching this branch must be ConcreteParameter
                // instances or the cast fails.
                if (parameterMultiplicity != 0 && (p.getCardinality() < 0 || p.hasUnknownNumberOfArguments())) {
                    // the parameter cardinality is one because we don't know quantity
                    // of (I.e. a .list file), but we know the parameterMultiplicity is correct
                    // b/c of the previous predecessor's cardinality
                    p.setUnknownNumberOfArguments(true);
                    ConcreteParameter cp = (ConcreteParameter) p;
                    cp.setCardinality(parameterMultiplicity);
                    parameterCardinalities.add(Integer.valueOf(1));
                } else if (p.getCardinality() > 0) {
                    // Integer division: 6 incoming values for a parameter taking 2 per run gives 3
                    // runs, and 7 also gives 3. A parameter with multiplicity 0 and an unknown
                    // cardinality adds no entry at all.
                    parameterCardinalities.add(parameterMultiplicity / p.getCardinality());
                }
            }
        }

        // scalar nodes have no values
        if (parameterCardinalities.isEmpty()) {
            finalCardinality = 1;
        }


        // set the node cardinality
        else {
            // If every entry is 1 or the largest value, the values are paired up: [1, 3, 3] gives
            // 3. Otherwise, or when an outer product is required, the product is used: [2, 3]
            // gives 6. Any 0 entry yields 0.
            int largestValue = Collections.max(parameterCardinalities);
            boolean hasSameInteger = true;
            int productCardinality = 1;
            for (Integer currentValue : parameterCardinalities) {
                productCardinality = productCardinality * currentValue;
                if (currentValue != 1 && currentValue != largestValue) {
                    hasSameInteger = false;
                }
            }

            if (hasSameInteger && !enode.needsOuterProduct()) {
                finalCardinality = largestValue;
            } else {
                finalCardinality = productCardinality;
            }
        }

        // output parameters whose cardinality follows another parameter
        for (Parameter p : parameters) {
            // -2 marks an output whose cardinality copies another parameter on this node. This
            // runs after the input loop, so a base input whose cardinality was set there is read
            // with its new value. The base name must match a parameter here, or the lookup returns
            // null and this throws.
            if (!p.isInput() && p.getCardinality() == -2) {
                ConcreteParameter cp = (ConcreteParameter) p;
                String baseName = cp.getCardinalityBase();
                Parameter baseParameter = getParameterByName(enode, baseName);
                cp.setCardinality(baseParameter.getCardinality());
            }
        }

        // Stored so that later calls for a data module or complete node return it directly.
        enode.setCardinality(finalCardinality);
        return finalCardinality;
    }

    /**
     * Find the number of unique values that should be sent to the given
     * parameter.
     *
     * @param enode
     * @return - number of values
     */
    public static int findNodeCardinality(ExecutableNode enode, Parameter p) throws IOException {
        // see if this is a grouped data module. If so, we can shortcut
        // doing the full cardinality check by simply grabbing the number
        // of metadata values from the appropriate group
        if (enode.getModule() instanceof DataModule) {
            // Only a study group named like the parameter gives a per-parameter count. Otherwise
            // the whole-node count is returned, which is the same for every parameter.
            DataModule dm = (DataModule) enode.getModule();
            if (dm.getStudyProperties() != null
                    && dm.getStudyProperties().isGroupAsOutput()) {
                StudyGroup sg = dm.getStudyProperties().getStudyGroup(p.getName());
                if (sg != null) {
                    return StudyModuleUtils.getMetadataValuesFromGroup(dm, sg).size();
                }
            }
        }

        return CardinalityFinder.findNodeCardinality(enode);
    }

    /**
     * Find the number of values the given input parameter receives.
     *
     * @param parameter
     * @param enode
     * @return - number of values
     */
    public static int getParameterMultiplicity(Parameter parameter, ExecutableNode enode) throws IOException {

        // Flow-control inputs always count as one value, whatever they are connected to.
        if (parameter.getParameterType().equals("Flow Control")) {
            return 1;
        }

        List<Parameter> connections = parameter.getConcreteConnections();
        // i.e. this parameter has No Connected Inputs

        if (connections.isEmpty()) {
            List<Variable> values = parameter.getValues();
            // A single literal ending in .list stands for a file of values, and the count is its
            // number of entries. Entries are read as URLs only for File and Directory parameters.
            // With no values the count is 0.
            if (values.size() == 1) {
                String interpretedValue = values.get(0).getInterpretedValue();
                if (interpretedValue.endsWith(".list")) {
                    String type = parameter.getParameterType();
                    boolean makeURLcompatable = (type.equals("File") || type.equals("Directory"));
                    int listSize = getFileCardinality(interpretedValue, makeURLcompatable);
                    return listSize;
                }
            }

            return values.size();
        }

        // Summed over all connections, so two parents supplying 3 values each give 6.
        int thisParamMultiple = 0;
        // this parameter has a Connected Input, so the cardinality of that Parent
        // will determine the cardinality of this parameter
        for (Parameter parentParameter : connections) {
            Module parentModule = parentParameter.getModule();
            ExecutionGraph executionGraph = enode.getGraph();
            ExecutableNode parentENode = (ExecutableNode) executionGraph.getNode(parentModule.getID());

            // is a ConditionalModule i.e. and if or a foreach ?
            if (parentModule instanceof ConditionalModule) {
                // IF Then the updateState is complete, can add value to size, if 0 then do 1
                if (parentENode.isComplete()) {
                    List<ParameterArgument> paramArgs = parentENode.getParameterArguments(parentParameter.getID());
                    if (paramArgs != null) {
                        thisParamMultiple += paramArgs.size();
                    }
                } else {

                    // An unfinished conditional parent counts as 1 only when nothing has been
                    // counted yet. Counts from earlier connections are kept as they are.
                    if (thisParamMultiple == 0) {
                        thisParamMultiple = 1;
                    }
                }
                // if updateState isn't complete, count at least one... and hope it will be equal to the correct size

            } else {
                // see whether the parent module cardinality has been set yet ------------------*
                /**
                 * Tries to get around the need of
                 * calculating the cardinality of the parent before the child by
                 * using the size of the File Parameter .list file or array size
                 * of the parameter arguments (for non File Parameters)
                 */
                int parentCardinality = 0;

                List<ParameterArgument> paramArgs = parentENode.getParameterArguments(parentParameter.getID());

                // check to see if the parentParameter that multiple otherParameters point to has undergone the foreach conversion
                if (paramArgs != null && paramArgs.size() > 0) {

                    // The first argument decides. If it is a list file, the entries of every
                    // existing .list file among the arguments are summed, and missing files or
                    // other names add nothing.
                    if (paramArgs.get(0).isListFile()) {
                        for (ParameterArgument pa : paramArgs) {
                            URL url = pa.getURL();
                            if (url != null) {
                                File f = new File(url.getPath());
                                if (f.exists() && f.getName().endsWith(".list")) {
                                    parentCardinality += getFileCardinality(url.getPath(), false);
                                }
                            }
                        }
                    } else {
                        // Integer division, so the parent parameter's cardinality must be non-zero
                        // here. Example: 7 arguments with cardinality 2 gives 3.
                        parentCardinality = paramArgs.size() / parentParameter.getCardinality();
                    }

                }

                // this represents whether all the .list files (if any ) have been parsed
                // and can not revert to the normal pulling the cardinality from the parent
                if (parentCardinality == 0) {
                    // Zero means no usable arguments, so the parent node's count is used. That may
                    // recurse further up the graph and read list files.
                    parentCardinality = findNodeCardinality(parentENode, parentParameter);
                }

                // Values per run times runs: cardinality 2 and 3 parent runs add 6.
                thisParamMultiple += (parentParameter.getCardinality() * parentCardinality);

            }

        }
        return thisParamMultiple;
    }

    /**
     * Returns the first parameter with exactly this name, or null.
     */
    private static Parameter getParameterByName(ExecutableNode enode, String parameterName) {
        List<Parameter> parameters = enode.getParameters();
        for (Parameter p : parameters) {
            if (p.getName().equals(parameterName)) {
                return p;
            }
        }
        return null;
    }

    private static int getFileCardinality(String fileName, boolean makeURLCompatable)
            throws IOException {

        return ListReader.readList(fileName, makeURLCompatable).size();
    }
}
