/*
 * Holds a name and value pair that is fixed at construction and only read afterwards, and can be
 * serialized.
 */
package translation;

import java.io.Serializable;

/**
 * One named value that describes an argument's value (for example a metadata element of an input
 * file), kept per key in ParameterArgument's file inputs.
 */
public class ValueMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public ValueMetadata(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public ValueMetadata clone() {
        // Sharing the two final strings is enough for a full copy, since neither object can change
        // them.
        return new ValueMetadata(name, value);
    }
}
