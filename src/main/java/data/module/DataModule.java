/*
 * Data modules hold a direction flag, a directory-mode flag, a parameter type and a list of
 * values, plus optional study properties. The loader sets these from attributes and child
 * elements. Values belong to the module through addValue and are read back as a copy.
 */
package data.module;

import java.util.ArrayList;
import java.util.List;

import data.Variable;
import data.parameter.Parameter;

/**
 * A data source (its values are given to the modules connected to it) or a data sink (the files
 * given to it are copied to its values). In directory mode a sink dumps everything into a
 * directory. A study data module has study properties.
 */
public class DataModule extends Module {

    private static final long serialVersionUID = 1L;

    /**
     * The default is a source with file-typed values, the same values the loader assumes when the
     * attributes are missing.
     */
    private boolean source = true;
    private boolean dirMode;
    private String parameterType = Parameter.TYPE_FILE;
    private final List<Variable> values = new ArrayList<Variable>();
    private StudyProperties studyProperties;

    public DataModule() {
    }

    public DataModule(boolean source) {
        this.source = source;
    }

    @Override
    public byte getType() {
        return TYPE_DATA;
    }

    public boolean isSource() {
        return source;
    }

    public void setSource(boolean source) {
        this.source = source;
    }

    public boolean isDirMode() {
        return dirMode;
    }

    public void setDirMode(boolean dirMode) {
        this.dirMode = dirMode;
    }

    public String getParameterType() {
        return parameterType;
    }

    public void setParameterType(String parameterType) {
        this.parameterType = parameterType;
    }

    public List<Variable> getValues() {
        // Returns a copy, so adding to the returned list does not reach the module; use addValue
        // instead.
        return new ArrayList<Variable>(values);
    }

    public void addValue(Variable value) {
        // The back-reference is set before storing, so every value held here points at this
        // module.
        value.setModule(this);
        values.add(value);
    }

    public void clearValues() {
        values.clear();
    }

    /**
     * @return the study properties, or null when this is not a study module
     */
    public StudyProperties getStudyProperties() {
        return studyProperties;
    }

    public void setStudyProperties(StudyProperties studyProperties) {
        this.studyProperties = studyProperties;
    }

    /**
     * Data modules carry no metadata output; a study module's metadata comes with its data.
     */
    @Override
    public Parameter createMetadataOutputParameter() {
        // Always null, so the base class never adds a metadata output to a data module.
        // hasMetadata stays false unless a metadata output is already among its parameters.
        return null;
    }
}
