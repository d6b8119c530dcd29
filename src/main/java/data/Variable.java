/*
 * Holds a named or unnamed raw value with flags and a sort order, and resolves {$name} references
 * in it. A Variable knows its context through one of three links (a group, a parameter or a data
 * module), and getModuleGroup turns these into the group where lookup starts. resolve finds each
 * reference with a regular expression, looks the name up from that group outward through the
 * parent groups, and recursively resolves the found variable's own value, giving up past a fixed
 * depth.
 */
package data;

import java.io.Serializable;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

/**
 * A workflow variable, or a value of a parameter. Values may refer to workflow variables as
 * {$name}; the interpreted value has every reference to a variable of the enclosing module groups
 * replaced by that variable's interpreted value. References to unknown names (including the
 * built-in {$username} and {$tempdir}) are left in the text as they are.
 */
public class Variable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A name is one or more characters other than braces and $, so "{$a}" matches, "{$}" does not,
     * and "{$ dir}" has the name " dir", space included.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\{\\$([^{}$]+)\\}");

    /** Deeper nesting than this is taken to be a reference cycle and left unresolved. */
    private static final int MAX_DEPTH = 32;

    /**
     * Sorts by the order field, smallest first.
     */
    public static final Comparator<Variable> ORDER_SORT = new Comparator<Variable>() {
        @Override
        public int compare(Variable a, Variable b) {
            return Integer.compare(a.order, b.order);
        }
    };

    private String name;
    private String value;
    private String description = "";
    private boolean required;
    private boolean secret;
    private int order;
    /** The group holding this workflow variable. */
    private ModuleGroup moduleGroup;
    /** The parameter holding this value. */
    private Parameter parameter;
    /** The data module holding this value. */
    private Module module;

    public Variable(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Variable(String value) {
        this(null, value);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRawValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the raw value with references to workflow variables resolved
     */
    public String getInterpretedValue() {
        // With no link to a group, parameter or module, the group is null and the raw value comes
        // back unchanged.
        return resolve(getModuleGroup(), value, 0);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isSecret() {
        return secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * @return the group that holds this variable, or for a parameter value the group in which the
     *         parameter's module lies
     */
    public ModuleGroup getModuleGroup() {
        // A parameter link wins over a module link, and an explicit group set on this variable
        // wins over both.
        Module m = parameter != null ? parameter.getModule() : module;
        if (moduleGroup != null || m == null) {
            return moduleGroup;
        }
        // A group module is its own context, so references in its values are looked up from the
        // group itself.
        if (m instanceof ModuleGroup) {
            return (ModuleGroup) m;
        }
        return m.getParentModule();
    }

    public void setModuleGroup(ModuleGroup moduleGroup) {
        this.moduleGroup = moduleGroup;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    /**
     * Replaces each {$name} in the text by the interpreted value of the variable of that name,
     * searched in mg and then in its enclosing groups. Unknown names stay as they are.
     */
    public static String resolveVariableReferences(ModuleGroup mg, String text) {
        return resolve(mg, text, 0);
    }

    private static String resolve(ModuleGroup mg, String text, int depth) {
        // A null text stays null, a null group leaves the text as it is, and past MAX_DEPTH a
        // cycle such as a -> b -> a stops with the innermost raw text left in place.
        if (text == null || mg == null || depth > MAX_DEPTH) {
            return text;
        }
        Matcher m = REFERENCE.matcher(text);
        // Matcher.appendReplacement builds its result in a StringBuffer.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Variable v = findVariable(mg, m.group(1));
            // The matched reference itself is the default replacement, so unknown names stay in
            // the text.
            String replacement = m.group();
            if (v != null && v.value != null) {
                // The found value is resolved in its own group if it has one, otherwise in the
                // group where the search began: out = "{$root}/o" and root = "/data" turn
                // "{$out}/x" into "/data/o/x".
                ModuleGroup owner = v.moduleGroup != null ? v.moduleGroup : mg;
                replacement = resolve(owner, v.value, depth + 1);
            }
            // quoteReplacement makes $ and \ in the value literal; without it a value such as
            // "C:\dir" or "$5" would be read as escapes or group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static Variable findVariable(ModuleGroup mg, String name) {
        // The nearest group wins, so a name set in both an inner and an outer group takes the
        // inner value.
        for (ModuleGroup g = mg; g != null; g = g.getParentModule()) {
            Variable v = g.getVariables().get(name);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * @return true when the name can be written in a reference {$name}
     */
    public static boolean isValidName(String name) {
        // The name is wrapped as a reference and must match whole: "in" is valid, while "a}b",
        // "a$b" and "" are not.
        return name != null && name.length() > 0 && REFERENCE.matcher("{$" + name + "}").matches();
    }

    @Override
    public String toString() {
        // Prints the raw value, not the interpreted one.
        return value;
    }
}
