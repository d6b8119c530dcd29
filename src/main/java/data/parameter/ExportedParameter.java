/*
 * Wraps another Parameter so a module can expose it under its own name, order and optional
 * description, while every other attribute, value and setter is forwarded to the linked parameter.
 * Values and flags written through the wrapper therefore land on the linked object. A wrapper may
 * link to another wrapper, forming a chain that getLinkedParameterResursive walks down to a
 * ConcreteParameter. setLinkedParameter must be called before any forwarding method, since each of
 * them dereferences the link.
 */
package data.parameter;

import data.Filetype;
import data.ParameterTransformation;
import data.Variable;

import java.util.List;
import java.util.Set;

/**
 * An ExportedParameter is a Parameter associated with
 * a Module that is exposed by that Module. ExportedParameters act as wrappers
 * for Parameters that provide additional data.
 *
 */
public class ExportedParameter extends AbstractParameter {
    /**
     * Target of every forwarded call; stays null until setLinkedParameter is called, so forwarding
     * methods throw NullPointerException before then.
     */
    private Parameter linkedParameter = null;
    /**
     * Exposed name, kept apart from the linked name; the empty string means not yet named, which
     * setLinkedParameter checks before copying the linked name.
     */
    private String name = "";
    /**
     * Position of this export, -1 until setOrder is called; it is never taken from the linked
     * parameter.
     */
    private int order = -1;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLinkedName() {
        return linkedParameter.getName();
    }

    @Override
    public String getDescription() {
        // A non-empty own description wins; null or empty falls back, e.g. own "" with linked
        // "Reads input" returns "Reads input".
        if (description != null && !description.equals(""))
            return description;
        else
            return linkedParameter.getDescription();
    }

    public String getLinkedDescription() {
        return linkedParameter.getDescription();
    }

    @Override
    public boolean isInput() {
        return linkedParameter.isInput();
    }

    @Override
    public String getCLPrefix() {
        return linkedParameter.getCLPrefix();
    }

    @Override
    public boolean isCLPrefixSpaced() {
        return linkedParameter.isCLPrefixSpaced();
    }

    @Override
    public boolean isTransformedParameterIncluded() {
        return linkedParameter.isTransformedParameterIncluded();
    }

    @Override
    public boolean isUsingCLPrefixForAllArguments() {
        return linkedParameter.isUsingCLPrefixForAllArguments();
    }

    @Override
    public boolean isRequired() {
        return linkedParameter.isRequired();
    }

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public List<String> getDependents() {
        return linkedParameter.getDependents();
    }

    @Override
    public List<String> getDependentsByID() {
        return linkedParameter.getDependentsByID();
    }

    @Override
    public List<String> getDependees() {
        return linkedParameter.getDependees();
    }

    @Override
    public List<String> getDependeesByID() {
        return linkedParameter.getDependeesByID();
    }

    @Override
    public List<ParameterTransformation> getTransformations() {
        return linkedParameter.getTransformations();
    }

    @Override
    public boolean isEnabled() {
        return linkedParameter.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling is not stored on the wrapper, so every wrapper sharing this link sees the
        // change.
        linkedParameter.setEnabled(enabled);
    }

    @Override
    public String getParameterType() {
        return linkedParameter.getParameterType();
    }

    @Override
    public int getCardinality() {
        return linkedParameter.getCardinality();
    }

    @Override
    public String[] getEnumerations() {
        return linkedParameter.getEnumerations();
    }

    @Override
    public Set<String> getEnumerationsSet() {
        return linkedParameter.getEnumerationsSet();
    }

    @Override
    public boolean containsEnumerationsValue(String value) {
        return linkedParameter.containsEnumerationsValue(value);
    }

    @Override
    public List<Filetype> getFileTypes() {
        return linkedParameter.getFileTypes();
    }

    @Override
    public Filetype getSelectedFiletype() {
        return linkedParameter.getSelectedFiletype();
    }

    @Override
    public void setSelectedFiletype(Filetype selection) {
        linkedParameter.setSelectedFiletype(selection);
    }

    @Override
    public boolean isListFile() {
        return linkedParameter.isListFile();
    }

    @Override
    public void setIsListFile(boolean b) {
        linkedParameter.setIsListFile(b);
    }

    @Override
    public String getTransformationBase() {
        return linkedParameter.getTransformationBase();
    }

    @Override
    public List<Variable> getValues() {
        return linkedParameter.getValues();
    }

    @Override
    public void setValue(Variable value) {
        // The value lands on the linked parameter, and getValues on the wrapper also forwards, so
        // it reads back the linked parameter's list.
        linkedParameter.setValue(value);
    }

    @Override
    public void clearValues() {
        linkedParameter.clearValues();
    }

    @Override
    public void setValues(List<Variable> values) {
        linkedParameter.setValues(values);
    }

    @Override
    public void addValue(Variable value) {
        linkedParameter.addValue(value);
    }

    public Parameter getLinkedParameter() {
        return linkedParameter;
    }

    public Parameter getLinkedParameterResursive() {
        // Recurses along the chain, e.g. export A linked to export B linked to concrete C returns
        // C. The chain must end at a ConcreteParameter, otherwise the cast or the recursive call
        // throws.
        if (linkedParameter instanceof ConcreteParameter)
            return linkedParameter;

        return ((ExportedParameter)linkedParameter).getLinkedParameterResursive();
    }

    public void setLinkedParameter(Parameter linkedParam) {
        this.linkedParameter = linkedParam;
        // Copies the linked name only while this export has none, so relinking keeps the first
        // name: linking to "in" sets "in", then linking to "src" leaves "in". A null link leaves
        // the name untouched.
        if (name.length() == 0 && linkedParameter != null)
            name = linkedParameter.getName();
    }

    @Override
    public String toString() {
        return "ExportedParameter [linkedParameter=" + linkedParameter + ", name=" + name
                + ", order=" + order + "]";
    }

    public String toDetailedString() {
        // Most lines come from forwarding getters, so this shows the linked parameter's state
        // beside this export's own name and order.
        String output = "Exported Parameter:\n" +
                "\tName: " + getName() + '\n' +
                "\tID: " + getID() + '\n' +
                "\tInput? " + isInput() + '\n' +
                "\tRequired? " + isRequired() + '\n' +
                "\tEnabled? " + isEnabled() + '\n' +
                "\tOrder: " + getOrder() + '\n' +
                "\tPrefix: " + getCLPrefix() + '\n' +
                "\tType: " + getParameterType() + '\n' +
                "\tValues:\n";
        List<Variable> allValues = getValues();
        // A null values list prints no value lines; each value otherwise prints its raw form on
        // its own indented line.
        if (allValues != null) {
            for (Variable v : allValues) {
                output += "\t\tRaw: " + v.getRawValue() + '\n';
            }
        }
        return output;
    }

	@Override
	public boolean isConcrete() {
		// False for every wrapper, even when its chain ends at a concrete parameter.
		return false;
	}

}
