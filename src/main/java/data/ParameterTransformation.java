/*
 * A mutable value for one rename step: an operation, its argument text and an order number.
 * compareTo sorts steps by order, so a sorted list gives the sequence in which they apply, while
 * equals and hashCode cover all three fields. toString renders the step for display and splits
 * Replace arguments into their two parts.
 */
package data;

import java.io.Serializable;

/**
 * One file-name operation applied to the last path segment of a parameter argument. For Replace
 * the argument is "find:replace".
 */
public class ParameterTransformation implements Serializable, Comparable<ParameterTransformation> {

    private static final long serialVersionUID = 1L;

    public enum Operation {
        Append, Prepend, Replace, Subtract
    }

    /**
     * A new transformation is an Append of "" at order 0 until set.
     */
    private Operation operation = Operation.Append;
    private String argument = "";
    private int order;

    public ParameterTransformation() {
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public String getArgument() {
        return argument;
    }

    public void setArgument(String argument) {
        this.argument = argument;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int compareTo(ParameterTransformation o) {
        // Integer.compare avoids the overflow that subtracting two ints could cause; two steps of
        // the same order compare as 0 even when equals is false.
        return Integer.compare(order, o.order);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ParameterTransformation)) {
            return false;
        }
        ParameterTransformation t = (ParameterTransformation) o;
        // The argument is compared null-safely, although it starts as "" and only a setter can
        // make it null.
        return operation == t.operation && order == t.order
                && (argument == null ? t.argument == null : argument.equals(t.argument));
    }

    @Override
    public int hashCode() {
        int hash = operation == null ? 0 : operation.hashCode();
        hash = 31 * hash + (argument == null ? 0 : argument.hashCode());
        return 31 * hash + order;
    }

    @Override
    public String toString() {
        if (operation == Operation.Replace) {
            // Limit -1 keeps empty parts, so "a:" gives "Replace "a" with """ rather than losing
            // the empty replacement.
            String[] parts = argument.split(":", -1);
            // Only the first and last parts are shown: "a:b:c" prints as Replace "a" with "c", and
            // an argument with no colon uses the same text for both.
            return "Replace \"" + parts[0] + "\" with \"" + parts[parts.length - 1] + "\"";
        }
        return operation + " \"" + argument + "\"";
    }
}
