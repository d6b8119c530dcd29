/*
 * Keeps an ordered list of transformations and gives access to the first output; that output's
 * type can be set when it is a concrete parameter.
 */
package data.module;

import java.util.ArrayList;
import java.util.List;

import data.parameter.ConcreteParameter;
import data.parameter.Parameter;
import data.transformation.Transformation;

/**
 * A module that applies string transformations to its inputs and gives the result on its single
 * output.
 */
public class TransformerModule extends ConcreteModule {

    private static final long serialVersionUID = 1L;

    private List<Transformation> transformations = new ArrayList<Transformation>();

    @Override
    public byte getType() {
        return TYPE_TRANSFORMER;
    }

    public List<Transformation> getTransformations() {
        // Returns a copy; the list changes only through clearTransformations and
        // addTransformations.
        return new ArrayList<Transformation>(transformations);
    }

    public void clearTransformations() {
        transformations.clear();
    }

    public void addTransformations(List<Transformation> transformations) {
        // Appends in the given order after any existing transformations; to replace them, call
        // clearTransformations first.
        this.transformations.addAll(transformations);
    }

    /**
     * @return the first output, or null
     */
    public Parameter getOutputParameter() {
        List<Parameter> outputs = getOutputs();
        return outputs.isEmpty() ? null : outputs.get(0);
    }

    public void setOutputParameterType(String type) {
        Parameter out = getOutputParameter();
        // Does nothing when there is no output or the output is not a ConcreteParameter, since
        // only that class has a type setter.
        if (out instanceof ConcreteParameter) {
            ((ConcreteParameter) out).setParameterType(type);
        }
    }
}
