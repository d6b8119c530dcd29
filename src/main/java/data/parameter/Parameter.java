/*
 * Declares the contract shared by concrete parameters and exported wrappers: descriptive
 * attributes, dependency and connection lists, type information, values, export links, the owning
 * module, identity, and graph measures such as depth and degree. Parameters are ordered through
 * Comparable<Parameter>. ExportedParameter satisfies most queries and setters by forwarding to the
 * parameter it links, so the concrete implementation holds the real state.
 */
package data.parameter;

import data.Filetype;
import data.ParameterTransformation;
import data.Variable;
import data.module.Module;

import java.util.List;
import java.util.Set;

/**
 * Parameters are fields and controls used to
 * specify values for variables. A Parameter describes everything about the
 * variable; its name, type, description, role etc
 * 
 * Parameters are contained, attached to and related to Modules and Datatypes
 * 
 */
public interface Parameter extends Comparable<Parameter>{

	/**
	 * Parameter kind names kept as plain strings; an exported wrapper reports its linked
	 * parameter's kind and never has one of its own.
	 */
	public static final String TYPE_FILE = "File";
	public static final String TYPE_DIRECTORY = "Directory";
	public static final String TYPE_NUMBER = "Number";
	public static final String TYPE_ENUMERATED = "Enumerated";
	public static final String TYPE_FLOWCONTROL = "Flow Control";
	public static final String TYPE_STRING = "String";
	public static final String TYPE_CONDITIONAL = "Conditional";
		
    // Basic information
    public abstract String getName();
    /**
     * On an exported wrapper this returns its own description when non-empty and the linked
     * description otherwise.
     */
    public abstract  String getDescription();
	public abstract void setDescription(String description);
    public abstract  boolean isInput();
    public abstract  String getCLPrefix();
    public abstract  boolean isCLPrefixSpaced();
    public abstract  boolean isTransformedParameterIncluded();
    public abstract  boolean isUsingCLPrefixForAllArguments();
    public abstract  boolean isRequired();
    /**
     * Unlike most attributes, an exported wrapper keeps its own order, -1 until set, instead of
     * forwarding it.
     */
    public abstract  int getOrder();
	
    // Dependencies
    public abstract  List<Parameter> getConnections();
    public abstract  List<Parameter> getConcreteConnections();
    public abstract  void addConnection(Parameter connection);
    public abstract  void removeConnection(Parameter connection);
    public abstract  List<String> getDependents();   // Recall that these are NAMES
    /**
     * Companion to getDependents; wrappers forward both lists, and both dependee lists, from the
     * linked parameter unchanged.
     */
    public abstract  List<String> getDependentsByID();    
    public abstract  List<String> getDependees();
    public abstract  List<String> getDependeesByID();
    public abstract  List<ParameterTransformation> getTransformations();

    // Parameter type
    public abstract  boolean isEnabled();
    /**
     * When called on an export, this setter and setSelectedFiletype, setIsListFile and the value
     * setters act on the linked parameter, so every export of one parameter shares the result.
     */
    public abstract  void setEnabled(boolean enabled);
    public abstract  String getParameterType();
    public abstract  int getCardinality();
    public abstract  String[] getEnumerations();
    public abstract  Set<String> getEnumerationsSet();
    public abstract  boolean containsEnumerationsValue(String value);
    public abstract  List<Filetype> getFileTypes();         
    public abstract  Filetype getSelectedFiletype();        
    public abstract  void setSelectedFiletype(Filetype selection);
    public abstract  String getTransformationBase();

    // Values
    public abstract  List<Variable> getValues(); 
    public abstract  void setValue(Variable value);
    public abstract  void setValues(List<Variable> values);
    public abstract  void clearValues();
    public abstract  void addValue(Variable value);
    
    // Export
    public abstract  ExportedParameter export();
    public abstract  void setExportedParameter(ExportedParameter exportedParameter);
    public abstract  void setConnectedByParent(boolean connectedByParent);
    public abstract  boolean isConnectedByParent();
    public abstract  boolean isMetadata();
    public abstract  void setIsMetadata(boolean isMetadata);
    public abstract  boolean isListFile();
    public abstract  void setIsListFile(boolean listFile);
    public abstract  boolean isExported();
    public abstract  ExportedParameter getExport();
    public abstract  void removeExport();
    
    // Module housing
    public abstract  Module getModule();
    public abstract  void setModule(Module module);
    
    // Identification
    public abstract  String getID();
    public abstract  void setID(String id);
    public abstract  String toString();
    public abstract  int compareTo(Parameter v);
    /**
     * ExportedParameter answers false unconditionally, while its chain resolution tests for
     * ConcreteParameter by type.
     */
    public abstract  boolean isConcrete();  // to tell apart Concrete Parameter / Exported Parameter
    public abstract  boolean isPredefinedParameter();
    
    // Sameness detection
    public boolean isSameAs(Parameter parameter);
    
    // Analysis
    public abstract  boolean hasUnknownNumberOfArguments();
    public abstract  void setUnknownNumberOfArguments(boolean unknownNumberOfArguments);
    public abstract  boolean isConnected();
	public abstract  int getDepth();
	public abstract  void setDepth(int depth);
	public abstract  int getDegree();
	public abstract  void setDegree(int degree);


    
}
