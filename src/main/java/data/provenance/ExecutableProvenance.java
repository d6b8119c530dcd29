/*
 * Collects provenance facts about an executable in an insertion-ordered map of keys to values; a
 * repeated key replaces its value.
 */
package data.provenance;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value facts about the executable of a concrete module (checksum, build, ...).
 */
public class ExecutableProvenance implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public ExecutableProvenance() {
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    public Map<String, String> getValues() {
        // Returns the live map, so writes to it change this object.
        return values;
    }
}
