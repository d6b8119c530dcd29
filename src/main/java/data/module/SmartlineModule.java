/*
 * Gives direct access to the one input and one output of a connector module by taking the first of
 * each list, or null when the list is empty.
 */
package data.module;

import java.util.List;

import data.parameter.Parameter;

/**
 * A converter module placed on a connection, with one input and one output.
 */
public class SmartlineModule extends ConcreteModule {

    private static final long serialVersionUID = 1L;

    public Parameter getInputParameter() {
        List<Parameter> inputs = getInputs();
        return inputs.isEmpty() ? null : inputs.get(0);
    }

    public Parameter getOutputParameter() {
        List<Parameter> outputs = getOutputs();
        return outputs.isEmpty() ? null : outputs.get(0);
    }
}
