/*
 * Holds every setting of a parameter of an executable module: command-line formatting, direction,
 * requirement, type, cardinality, enumerations, file types, dependency names, transformations and
 * values. List setters copy their argument, while getters hand out the live lists. Dependency
 * lists store parameter names, which are resolved to IDs through the owning module only when
 * asked. Each value is bound to this parameter as it is added, so every stored Variable points
 * back here.
 */
package data.parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import data.Filetype;
import data.ParameterTransformation;
import data.Variable;

/**
 * A parameter of an executable module, with its full state. Cardinality: a positive number is a
 * fixed count of values per run, -1 means unknown or any, -2 means "same as the parameter named by
 * the cardinality base".
 */
public class ConcreteParameter extends AbstractParameter {

    private static final long serialVersionUID = 1L;

    /**
     * Empty rather than null by default, so toString and comparisons start from text.
     */
    private String name = "";
    /**
     * A new parameter is an input unless setInput(false) is called.
     */
    private boolean input = true;
    private String clPrefix = "";
    private boolean clPrefixSpaced = true;
    private boolean usingCLPrefixForAllArguments;
    private boolean transformedParameterIncluded;
    /**
     * New parameters are required and enabled.
     */
    private boolean required = true;
    /**
     * compareTo sorts by this first and falls back to the name on ties.
     */
    private int order;
    private boolean enabled = true;
    private String parameterType = TYPE_STRING;
    /**
     * Defaults to one value per run; see the class comment for -1 and -2.
     */
    private int cardinality = 1;
    /**
     * Read when cardinality is -2, to name the parameter whose count this one follows.
     */
    private String cardinalityBase = "";
    /**
     * setEnumerations substitutes an empty array for null, so the enumeration methods never see
     * null.
     */
    private String[] enumerations = new String[0];
    private List<Filetype> fileTypes = new ArrayList<Filetype>();
    private Filetype selectedFiletype;
    private String transformationBase = "";
    /**
     * Holds names, not IDs, of parameters of the same module; getDependentsByID converts them.
     */
    private List<String> dependents = new ArrayList<String>();
    private List<String> dependees = new ArrayList<String>();
    private List<ParameterTransformation> transformations = new ArrayList<ParameterTransformation>();
    /**
     * Filled through addValue, which binds each value to this parameter.
     */
    private List<Variable> values = new ArrayList<Variable>();
    private boolean listFile;

    public ConcreteParameter() {
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isInput() {
        return input;
    }

    public void setInput(boolean input) {
        this.input = input;
    }

    @Override
    public String getCLPrefix() {
        return clPrefix;
    }

    public void setCLPrefix(String clPrefix) {
        this.clPrefix = clPrefix;
    }

    @Override
    public boolean isCLPrefixSpaced() {
        return clPrefixSpaced;
    }

    public void setCLPrefixSpaced(boolean clPrefixSpaced) {
        this.clPrefixSpaced = clPrefixSpaced;
    }

    @Override
    public boolean isUsingCLPrefixForAllArguments() {
        return usingCLPrefixForAllArguments;
    }

    public void setUsingCLPrefixForAllArguments(boolean usingCLPrefixForAllArguments) {
        this.usingCLPrefixForAllArguments = usingCLPrefixForAllArguments;
    }

    @Override
    public boolean isTransformedParameterIncluded() {
        return transformedParameterIncluded;
    }

    public void setTransformedParameterIncluded(boolean transformedParameterIncluded) {
        this.transformedParameterIncluded = transformedParameterIncluded;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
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
        // Returns the live list; editing it directly skips addDependent's duplicate check.
        return dependents;
    }

    public void setDependents(List<String> dependents) {
        // Copies the argument, so later changes to it do not reach this parameter; a null argument
        // throws.
        this.dependents = new ArrayList<String>(dependents);
    }

    public void addDependent(String name) {
        // A repeated name is ignored.
        if (!dependents.contains(name)) {
            dependents.add(name);
        }
    }

    public void removeDependent(String name) {
        dependents.remove(name);
    }

    @Override
    public List<String> getDependentsByID() {
        // Keeps the order of the dependents list; names not found in the module are dropped, so
        // the result can be shorter.
        return namesToIDs(dependents);
    }

    @Override
    public List<String> getDependees() {
        return dependees;
    }

    public void setDependees(List<String> dependees) {
        this.dependees = new ArrayList<String>(dependees);
    }

    public void addDependee(String name) {
        if (!dependees.contains(name)) {
            dependees.add(name);
        }
    }

    public void removeDependee(String name) {
        dependees.remove(name);
    }

    @Override
    public List<String> getDependeesByID() {
        return namesToIDs(dependees);
    }

    /**
     * Maps names of parameters of this parameter's module to their IDs; unknown names are left out.
     */
    private List<String> namesToIDs(List<String> names) {
        List<String> ids = new ArrayList<String>();
        // Without an owning module no name can be resolved, so the list is empty.
        if (module == null) {
            return ids;
        }
        for (String n : names) {
            // Example: names [a, x], where only a exists and has ID m1.a, give [m1.a].
            Parameter p = module.getParameter(n);
            if (p != null) {
                ids.add(p.getID());
            }
        }
        return ids;
    }

    @Override
    public List<ParameterTransformation> getTransformations() {
        // Returns the live list; addTransformation and removeTransformation change it in place.
        return transformations;
    }

    public void setTransformations(List<ParameterTransformation> transformations) {
        this.transformations = new ArrayList<ParameterTransformation>(transformations);
    }

    public void addTransformation(ParameterTransformation transformation) {
        transformations.add(transformation);
    }

    public void removeTransformation(ParameterTransformation transformation) {
        transformations.remove(transformation);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    @Override
    public int getCardinality() {
        return cardinality;
    }

    public void setCardinality(int cardinality) {
        this.cardinality = cardinality;
    }

    public String getCardinalityBase() {
        return cardinalityBase;
    }

    public void setCardinalityBase(String cardinalityBase) {
        this.cardinalityBase = cardinalityBase;
    }

    @Override
    public String[] getEnumerations() {
        // Returns the internal array itself, so writing to its elements changes the parameter.
        return enumerations;
    }

    public void setEnumerations(String[] enumerations) {
        this.enumerations = enumerations == null ? new String[0] : enumerations;
    }

    @Override
    public Set<String> getEnumerationsSet() {
        // A fresh set in array order with duplicates dropped; changing it does not affect the
        // parameter.
        return new LinkedHashSet<String>(Arrays.asList(enumerations));
    }

    @Override
    public boolean containsEnumerationsValue(String value) {
        // A linear search over the array.
        return Arrays.asList(enumerations).contains(value);
    }

    @Override
    public List<Filetype> getFileTypes() {
        return fileTypes;
    }

    public void setFileTypes(List<Filetype> fileTypes) {
        // Copies the argument, while getFileTypes returns the internal list live.
        this.fileTypes = new ArrayList<Filetype>(fileTypes);
    }

    @Override
    public Filetype getSelectedFiletype() {
        return selectedFiletype;
    }

    @Override
    public void setSelectedFiletype(Filetype selection) {
        this.selectedFiletype = selection;
    }

    @Override
    public String getTransformationBase() {
        return transformationBase;
    }

    public void setTransformationBase(String transformationBase) {
        this.transformationBase = transformationBase;
    }

    @Override
    public List<Variable> getValues() {
        // Returns the live list; adding to it directly skips the binding that addValue does.
        return values;
    }

    /**
     * Replaces all values by the given one.
     */
    @Override
    public void setValue(Variable value) {
        // Clears before adding, so the call replaces every earlier value.
        clearValues();
        addValue(value);
    }

    @Override
    public void setValues(List<Variable> values) {
        // The list from getValues would be emptied by clearValues before this loop and add
        // nothing, so pass a copy.
        clearValues();
        for (Variable v : values) {
            addValue(v);
        }
    }

    @Override
    public void clearValues() {
        values.clear();
    }

    @Override
    public void addValue(Variable value) {
        // The value is bound to this parameter before it is stored, so each value can find its
        // owner; the value must not be null.
        value.setParameter(this);
        values.add(value);
    }

    @Override
    public boolean isListFile() {
        return listFile;
    }

    @Override
    public void setIsListFile(boolean listFile) {
        this.listFile = listFile;
    }

    @Override
    public boolean isConcrete() {
        return true;
    }

    @Override
    public String toString() {
        // The name alone, which is empty for a new parameter.
        return name;
    }
}
