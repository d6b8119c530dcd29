package validation;

import data.InvalidURLException;
import data.URL;
import data.Variable;
import data.module.DataModule;
import data.module.Module;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import execution.ExecutionGraph;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import network.ConnectionManager;
import network.net.FileCheck;

import pipeline.UserdataRAM;

import util.NeedsFileFinder;
import util.StudyModuleUtils;

import validation.exceptions.ValidationException;
import validation.parameters.CardinalityParameter;
import validation.parameters.IOParameter;
import validation.parameters.StringOutputParameter;
import validation.parameters.ValidationParameterInterface;

/**
 * This class compartmentalizes the output checks within a module.
 */
public class OutputChecks {

    /**
     * dirDump, dataSink and outputValidList hold per-module state. They are set as side effects of
     * findParameterOutputs and outputVariableLevelChecks, and they are reset only at the end of
     * outputChecks.
     */
    private Validation validation;
    private CardinalityChecks cardinalityChecks;
    private ExecutionGraph flattenedGraph;
    private Map<String, String> activeCommunicatorHashMap;
    private RemoteOperations remoteOperations;
    private UserVariablesCheck userVariablesCheck;
    /**
     * Results from every helper collect here. outputChecks copies the list out and then empties
     * it, so the helpers only take effect within an outputChecks call.
     */
    private List<ValidationParameterInterface> outputResults = new LinkedList<ValidationParameterInterface>();
    private boolean dirDump = false; // True if temporary directory dump
    private boolean dataSink = false; // True if module is set as a data sink
    private boolean outputValidList = false; // True if output list is valid
    private static final Logger logger = Logger.getLogger(OutputChecks.class.getName());

    /**
     * Creates a new instance of the OutputChecks class.
     * @param validation the Validation class which created the OutputChecks class
     * @param cardinalityChecks the CardinalityChecks class
     * @param flattenedGraph the flattened execution graph
     * @param activeCommunicatorHashMap the Map of server IDs to host names
     * @param remoteOperations the RemoteOperations class
     * @param userVariablesCheck the UserVariablesCheck class
     */
    public OutputChecks(Validation validation, CardinalityChecks cardinalityChecks, ExecutionGraph flattenedGraph, Map<String, String> activeCommunicatorHashMap, RemoteOperations remoteOperations, UserVariablesCheck userVariablesCheck) {
        this.validation = validation;
        this.cardinalityChecks = cardinalityChecks;
        this.flattenedGraph = flattenedGraph;
        this.activeCommunicatorHashMap = activeCommunicatorHashMap;
        this.remoteOperations = remoteOperations;
        this.userVariablesCheck = userVariablesCheck;
    }

    /**
     * Returns the Inputs from the Module given.
     * @param m the Module to check
     * @return the List of Inputs in the Module
     */
    public List<Parameter> findParameterInputs(Module m) {
        List<Parameter> inputs = m.getInputs();

        // May be DataSource or DataSink
        if (m instanceof DataModule) {
            // Sources treat their parameters as inputs, while sinks report no inputs.
            if (((DataModule) m).isSource()) {
                inputs = m.getParameters();
            } else {
                inputs.clear();
            }
        }

        return inputs;
    }

    /**
     * Returns the Outputs from the Module given.
     * @param m the Module to check
     * @return the List of Outputs in the Module
     */
    public List<Parameter> findParameterOutputs(Module m) {
        List<Parameter> outputs = m.getOutputs();

        // May be Data Source or DataSink
        if ((m instanceof DataModule) && (((DataModule) m).getStudyProperties() != null)) {
            // A data module with study properties reports no outputs, whether or not it is a
            // source.
            outputs.clear();
        } else if (m instanceof DataModule) {
            if (!((DataModule) m).isSource()) {
                // These side effects are used later. dataSink selects whether type checking is
                // done, and dirDump switches outputChecks to the directory-dump path and skips the
                // bound cardinality check.
                dataSink = true;
                outputs = ((DataModule) m).getParameters();
                dirDump = ((DataModule) m).isDirMode();
            } else {
                dataSink = false;
                outputs.clear();
            }
        }

        return outputs;
    }

    /**
     * Performs data level checks on the given Parameter and Module.
     * @param m the Module checked
     * @param p the Parameter checked
     */
    public void outputParameterLevelChecks(Module m, Parameter p) {
        // This relies on dataSink having already been set by the call to findParameterOutputs at
        // the start of outputChecks. When the helper is called on its own, it sees whatever the
        // last call left behind.
        if (!dataSink) {
            List<ValidationException> valExceptions = TypeCheck.typeCheckConnections(m, p);
            for (ValidationException ve : valExceptions) {
                validation.addResult(ve);
            }
        }
        baseCheck(m, p);
        cardinalityBaseCheck(m, p);
    }

    /**
     * Performs initial cardinality checks on the given Parameter and Module.
     * @param m the Module checked
     * @param p the Parameter checked
     */
    public void outputInitialCardinalityChecks(Module m, Parameter p) {
        // Do Nothing
    }

    /**
     * Performs simple cardinality checks on the given Parameter, Module and arguments.
     * @param m the Module checked
     * @param p the Parameter checked
     * @param totalArguments the arguments of the Parameter
     */
    public void outputSimpleCardinalityCheck(Module m, Parameter p, int totalArguments) {
        // If there are a specific number of Variables, and that does not match with the
        // total number of Variables within the Parameter, record a cardinality error
        int cardinality = p.getCardinality();
        // Cardinalities 0, -1 and -2 are excluded, and excluding 0 also keeps the modulo from
        // dividing by zero. With cardinality 2, a count of 5 gives 5 % 2 = 1 and records an error,
        // while a count of 4 passes.
        if (validation.getDoCardinality() && cardinality != 0 && cardinality != -1 && cardinality != -2 && (totalArguments % cardinality) != 0) {
            CardinalityParameter cardinalityParameter = new CardinalityParameter(totalArguments, cardinality, 0, m.getID(), p.getName(), "outputBoundParam");
            outputResults.add(cardinalityParameter);
            validation.setCardinalityError(true);
        }
    }

    /**
     * Performs bound cardinality checks on the given Parameter and Module.
     * @param m the Module checked
     * @param p the Parameter checked
     * @param totalArguments the arguments of the Parameter
     */
    public void outputBoundCardinalityCheck(Module m, Parameter p, int totalArguments) {
        // If there are values and this is not a directory dump, check the number of
        // values against the bound cardinality
        if ((!p.getValues().isEmpty() || (m instanceof DataModule && !((DataModule) m).getValues().isEmpty())) && validation.getDoCardinality() && !dirDump) {
            boolean dirFlag;

            // The directory flag is set when either the parameter or the data module declares a
            // Directory type.
            if (p.getParameterType().equals("Directory") || ((m instanceof DataModule) && ((DataModule) m).getParameterType().equals("Directory"))) {
                dirFlag = true;
            } else {
                dirFlag = false;
            }

            try {
                CardinalityParameter cp = cardinalityChecks.checkBoundOutputCardinality(m, p, totalArguments, dirFlag);
                // A null result means the bound check found nothing to report.
                if (cp != null) {
                    outputResults.add(cp);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Performs variable level checks on the given Module for the given Parameter and List of Variables.
     * @param m the Module checked
     * @param p the Parameter checked
     * @param varList the List of Variables
     */
    public List<Variable> outputPreVariableLevelChecks(Module m, Parameter p, List<Variable> varList) {
        if (m instanceof DataModule) {
            if (((DataModule) m).getStudyProperties() != null) {
                // For data modules the passed-in list is replaced. Study modules supply values per
                // parameter name, and other data modules supply the same value list for every
                // parameter.
                varList = StudyModuleUtils.getValues(((DataModule) m), p.getName());
            } else {
                varList = ((DataModule) m).getValues();
            }
        }
        return varList;
    }

    /**
     * Performs variable level checks on the given Module for the given Variables, URLs and Files.
     * @param m the Module checked
     * @param p the Parameter checked
     * @param fileExtension the File extension
     * @param fType the File
     * @param url the URL given
     * @param host the Host of the URL
     * @param path the Path of the URL
     */
    public void outputVariableLevelChecks(Module m, Parameter p, String fileExtension, File fType, URL url, String host, String path) {
        // Only list files are checked here. Remote lists set outputValidList, and local lists
        // record whether the file exists.
        if (fileExtension.equals("list")) {
            String trimmedStr = url.getPath().trim();
            if (validation.isRemoteServerURL(url)) {
                FileCheck fc = validation.getFileCheck(url);
                // Each FileCheck is removed once it is read. If there is no check for this URL,
                // nothing is recorded and outputValidList keeps its previous value.
                if (fc == null) {
                    return;
                } else {
                    validation.removeFileCheck(url);
                }

                // outputValidList stays set until outputChecks resets it at the end of the module,
                // so it carries over to later variables and parameters of the same module.
                outputValidList = fc.exists();
            } else {
                IOParameter iop = new IOParameter(p, p.getName(), fType.exists(), m.getID(), trimmedStr, "outputFile");
                outputResults.add(iop);
            }
        }
    }

    /**
     * Performs variable level directory dump checks on the given Module for the given Parameter, URL, String and File.
     * @param m the Module checked
     * @param p the Parameter checked
     * @param url the URL given
     * @param host the Host of the URL
     * @param trimmedStr the trimmed URL string
     * @param fType the File
     * @param outputLocation the location of the output
     */
    public void outputVariableLevelDirdumpChecks(Module m, Parameter p, URL url, String host, String trimmedStr, File fType, String outputLocation) {
        boolean existingFile = false;
        boolean isFile = false;

        if (validation.isRemoteServerURL(url)) {
            // The lookup key is rebuilt from the resolved host, the original port, the trimmed
            // path and the "pipeline" protocol.
            URL remoteURL = new URL(); // Okay use of non-short-form constructor
            remoteURL.setHost(host);
            remoteURL.setPort(url.getPort());
            remoteURL.setPath(trimmedStr);
            remoteURL.setProtocol("pipeline");
            FileCheck fc = validation.getFileCheck(remoteURL);
            if (fc == null) {
                return;
            } else {
                validation.removeFileCheck(remoteURL);
            }

            existingFile = fc.exists();
            isFile = fc.isFile();
        } else {
            existingFile = fType.exists();
            isFile = fType.isFile();
        }

        // If the File exists and is of TYPE_FILE for a temporary directory dump (not allowed)
        if (existingFile && isFile) {
            IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), outputLocation, "inputInvalidDirDump");
            outputResults.add(iop);
        }
    }

    /**
     * Performs base checks on the given Parameter and Module.
     * @param m the Module checked
     * @param p the Parameter checked
     */
    public void baseCheck(Module m, Parameter p) {
        // The set holds the bases already visited in the chain. Reaching one of them again is
        // reported as invalid chaining.
        HashSet<String> set = new HashSet<String>();
        List<Parameter> allParameters = new LinkedList<Parameter>();
        allParameters.addAll(findParameterInputs(m));
        allParameters.addAll(findParameterOutputs(m));

        if (p instanceof ConcreteParameter) {
            String base = ((ConcreteParameter) p).getTransformationBase();
            if (base.length() != 0) {
                boolean validBase = false;
                for (Parameter param : allParameters) {
                    // A valid base names some input or output of the module other than p itself. A
                    // parameter that is its own base is reported as invalid.
                    if (base.equals(param.getName()) && !base.equals(p.getName())) {
                        validBase = true;
                    }
                }

                if (!validBase) {
                    IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), "", "outputInvalidBaseTransformation");
                    outputResults.add(iop);
                }

                // Checks for chains
                if (validBase) {
                    set.add(base);
                    Parameter nextParam = (ConcreteParameter) m.getParameter(base);
                    String nextBase = ((ConcreteParameter) nextParam).getTransformationBase();

                    while (!nextBase.equals("") && nextBase != null) {
                        // The walk starts with p's own base in the set. For example, if p has base
                        // B, B has base C and C has base B, the walk reaches B again and reports
                        // it.
                        if (set.contains(nextBase)) {
                            IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), "", "invalidBaseChaining");
                            outputResults.add(iop);
                            allParameters.clear();
                            set.clear();
                            return;
                        }

                        try {
                            nextParam = (ConcreteParameter) m.getParameter(nextBase);
                            nextBase = ((ConcreteParameter) nextParam).getTransformationBase();
                        } catch (NullPointerException npe) {
                            nextBase = "";
                        }
                    }
                }
            }
        }

        set.clear();
        allParameters.clear();
    }

    /**
     * Performs cardinality base checks on the given Parameter and Module.
     * @param m the Module checked
     * @param p the Parameter checked
     */
    public void cardinalityBaseCheck(Module m, Parameter p) {
        List<Parameter> inputParameters = findParameterInputs(m);
        List<Parameter> outputParameters = findParameterOutputs(m);

        if (p.getCardinality() == -2 && (p instanceof ConcreteParameter)) {
            String cardinalityBase = ((ConcreteParameter) p).getCardinalityBase();

            // This check applies only when cardinality is -2. The base must name an input of the
            // module, and an output with that name does not qualify. An empty base is reported the
            // same way as an unknown one.
            if (cardinalityBase.length() != 0) {
                boolean validCardinalityBase = false;
                for (Parameter inputParam : inputParameters) {
                    if (cardinalityBase.equals(inputParam.getName())) {
                        validCardinalityBase = true;
                    }
                }

                if (!validCardinalityBase) {
                    IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), "", "outputInvalidCardinalityBase");
                    outputResults.add(iop);
                    validation.setCardinalityError(true);
                    // Once a cardinality base is invalid, getDoCardinality is false. From then on,
                    // the simple and bound checks in this class are skipped for as long as it
                    // stays false.
                    validation.setDoCardinality(false); // Turn off Cardinality Checks
                }
            } else {
                IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), "", "outputInvalidCardinalityBase");
                outputResults.add(iop);
                validation.setCardinalityError(true);
                validation.setDoCardinality(false);
            }
        }


        inputParameters.clear();
        outputParameters.clear();
    }

    /**
     * Checks for a File Parameter.
     * @param m the Module to be checked
     * @param p the Parameter of the Module to be checked
     * @param urlFlag if there is a valid URL
     * @param url the URL given
     * @param path the Path of the URL
     * @param host the Host of the URL
     * @param fileExtension the File extension
     * @param totalArguments the arguments of the Module
     * @return the new total number of arguments
     */
    public int outputFileParameter(Module m, Parameter p, boolean urlFlag, URL url, String path, String host, String fileExtension, int totalArguments) {
        if (urlFlag) {
            String trimStr = url.getPath().trim();
            File localFile = new File(trimStr);
            boolean isDirectory = false;

            // Check for existence on a remote server
            if (validation.isRemoteServerURL(url)) {
                // Check for illegal file path char's
                if (trimStr.contains("\\")) {
                    IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), trimStr, "inputFile");
                    outputResults.add(iop);
                }

                URL remoteURL = new URL(); // Okay use of non-short-form constructor
                remoteURL.setHost(host);
                remoteURL.setPort(url.getPort());
                remoteURL.setPath(trimStr);
                remoteURL.setProtocol("pipeline");
                // If there is no check for this URL, the method returns with the count unchanged
                // and skips the directory and type checks.
                FileCheck fc = validation.getFileCheck(remoteURL);
                if (fc == null) {
                    return totalArguments;
                } else {
                    validation.removeFileCheck(remoteURL);
                }

                if (fc.getNFS() == FileCheck.NFS_NO) {
                    IOParameter iop = new IOParameter(p, p.getName(), fc.exists(), m.getID(), fc.getPath(), "outputNotNFSInFileParam");
                    iop.setInvalidNFS(true);
                    outputResults.add(iop);
                }

                isDirectory = fc.isDirectory();

                // Check for Need Files that include Directories
                List<String> needsFileList = NeedsFileFinder.getNeeds(p, url.getPath().trim());
                if (!needsFileList.isEmpty()) {
                    for (String s : needsFileList) {
                        URL needRemoteURL = new URL(); // Okay use of non-short-form constructor
                        needRemoteURL.setHost(host);
                        needRemoteURL.setPort(url.getPort());
                        needRemoteURL.setPath(s);
                        needRemoteURL.setProtocol("pipeline");
                        FileCheck needFC = validation.getFileCheck(needRemoteURL);
                        validation.removeFileCheck(needRemoteURL);

                        if (needFC != null && needFC.isDirectory()) {
                            IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), s, "outputIllegalDirInFileParam");
                            outputResults.add(iop);
                        }
                    }
                }
            }

            // Check for Directory in a File Parameter
            if (localFile.isDirectory() || isDirectory) {
                IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), path, "outputIllegalDirInFileParam");
                outputResults.add(iop);
            }

            if (fileExtension.equals("list")) {
                // If the list is Valid, request the list contents
                if (validation.isRemoteServerURL(url) && outputValidList) {
                    // Get a copy of the server-side list file
                    path = remoteOperations.requestRemoteListFile(url);
                    validation.addToTempPathsToDelete(path);
                }

                try {
                    BufferedReader in = new BufferedReader(new FileReader(path));
                    String str;
                    while ((str = in.readLine()) != null) {
                        // Only lines that are exactly empty are skipped. A line of spaces trims to
                        // an empty path and is still type checked and counted.
                        if (!str.equals("")) { // Skip empty lines
                            String tStr = str.trim();
                            File f = new File(tStr);

                            boolean validType = TypeCheck.typeCheck(p, tStr);
                            if (!validType) {
                                IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), tStr, "outputTypeCheck");
                                outputResults.add(iop);
                            }

                            totalArguments++;
                        }
                    }

                    in.close();
                    // The list URL itself was already counted once in outputChecks, so one is
                    // taken back to leave only the entries. For example, a list with three
                    // non-empty lines gives 1 + 3 - 1 = 3.
                    totalArguments--; // Compensate for double count
                } catch (IOException e) {
                    logger.log(Level.WARNING, "BufferedReader for List processing caused exception in Validation inputsExist().\n", e);
                }
            } else {
                //Check for type match between file path and file type
                String trimmedStr = url.getPath().trim(); //copy URL to remove whitespace from the end
                int period = trimmedStr.lastIndexOf("."); //find the last "." in the string
                // A file path without a period is not type checked.
                if (period != -1) { //If a period is found
                    boolean validPath = TypeCheck.typeCheck(p, path);
                    if (!validPath) {
                        IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), path, "outputTypeCheck");
                        outputResults.add(iop);
                    }
                }
            }
        } else {
            logger.log(Level.WARNING, "Invalid URL provided of TYPE_FILE in Validation's inputsExist().\n");
        }

        return totalArguments;
    }

    /**
     * Checks for a Directory Parameter.
     * @param totalArguments the arguments of the Parameter/Module
     * @return the new total number of arguments
     */
    public int outputDirParameter(int totalArguments) {
        return totalArguments++;
    }

    /**
     * Checks for a Number Parameter.
     * @param m the Module given
     * @param p the Parameter give
     * @param urlFlag if there is a valid URL
     * @param url the URL given
     * @param fileExtension the File extension
     * @param host the Host of the URL
     * @param path the Path of the URL
     * @param totalArguments the arguments of the Parameter/Module
     * @param outputLocation the location of the output
     * @return the new total number of arguments
     */
    public int outputNumberParameter(Module m, Parameter p, boolean urlFlag, URL url, String fileExtension, String host, String path, int totalArguments, String outputLocation) {
        if (urlFlag) {
            if (fileExtension.equals("list")) {
                // If the list is Valid, request the list contents
                if (validation.isRemoteServerURL(url) && outputValidList) {
                    // Get a copy of the server-side list file
                    path = remoteOperations.requestRemoteListFile(url);
                    validation.addToTempPathsToDelete(path);
                }

                try {
                    BufferedReader in = new BufferedReader(new FileReader(path));
                    String str;
                    while ((str = in.readLine()) != null) {
                        // Only lines that are exactly empty are skipped. A line of spaces trims to
                        // "", fails to parse and is reported as a list entry error.
                        if (!str.equals("")) { // Skip empty lines
                            String trimStr = str.trim();

                            try {
                                double num = Double.parseDouble(trimStr);
                                totalArguments++;
                            } catch (NumberFormatException nfe) {
                                IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), trimStr + " (List file entry)", "outputList");
                                outputResults.add(iop);
                            }
                        }
                    }

                    in.close();
                    // This is the same compensation as for File lists, but here only entries that
                    // parse as numbers were counted. Lines "1", "x" and "3" give 1 + 2 - 1 = 2,
                    // plus one error for "x".
                    totalArguments--; // Compensate for double count
                } catch (IOException e) {
                    logger.log(Level.WARNING, "BufferedReader for List processing caused exception in Validation inputsExist().\n", e);
                }
            } else if (!fileExtension.equals("")) {
                IOParameter error = new IOParameter(p, p.getName(), false, m.getID(), outputLocation, "outputInvalidList");
                outputResults.add(error);
            }
        } else {
            double num;

            try {
                // A plain value must parse as a double to be counted. Otherwise it is reported and
                // not counted.
                num = Double.parseDouble(outputLocation);
                totalArguments++;
            } catch (NumberFormatException nfe) {
                IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), outputLocation, "output");
                outputResults.add(iop);
            }
        }

        return totalArguments;
    }

    /**
     * Checks for an Enum Parameter.
     * @param m the Module given
     * @param p the Parameter give
     * @param urlFlag if there is a valid URL
     * @param url the URL given
     * @param fileExtension the File extension
     * @param host the Host of the URL
     * @param path the Path of the URL
     * @param totalArguments the arguments of the Parameter/Module
     * @param outputLocation the location of the output
     * @return the new total number of arguments
     */
    public int outputEnumParameter(Module m, Parameter p, boolean urlFlag, URL url, String host, String path, String fileExtension, String outputLocation, int totalArguments) {
        if (urlFlag) {
            if (fileExtension.equals("list")) {
                // If the list is Valid, request the list contents
                if (validation.isRemoteServerURL(url) && outputValidList) {
                    // Get a copy of the server-side list file
                    path = remoteOperations.requestRemoteListFile(url);
                    validation.addToTempPathsToDelete(path);
                }

                try {
                    BufferedReader in = new BufferedReader(new FileReader(path));
                    String str;
                    while ((str = in.readLine()) != null) {
                        if (!str.equals("")) { // Skip empty lines
                            String trimStr = str.trim();

                            try {
                                totalArguments++;
                            } catch (NumberFormatException nfe) {
                                IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), trimStr + " (List file entry)", "outputList");
                                outputResults.add(iop);
                            }
                        }
                    }

                    in.close();
                    // Every non-empty line was counted, so with the URL counted once before, four
                    // lines give 1 + 4 - 1 = 4.
                    totalArguments--; // Compensate for double count
                } catch (IOException e) {
                    logger.log(Level.WARNING, "BufferedReader for List processing caused exception in Validation inputsExist().\n", e);
                }
            } else if (!fileExtension.equals("")) {
                IOParameter error = new IOParameter(p, p.getName(), false, m.getID(), outputLocation, "outputInvalidList");
                outputResults.add(error);
            }
        } else {
            try {
                // A plain enumerated value is always counted once, and its content is not checked.
                totalArguments++;
            } catch (NumberFormatException nfe) {
                IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), outputLocation, "output");
                outputResults.add(iop);
            }
        }

        return totalArguments;
    }

    /**
     * Checks for a String Parameter.
     * @param m the Module given
     * @param p the Parameter give
     * @param urlFlag if there is a valid URL
     * @param url the URL given
     * @param fileExtension the File extension
     * @param host the Host of the URL
     * @param path the Path of the URL
     * @param totalArguments the arguments of the Parameter/Module
     * @param outputLocation the location of the output
     * @return the new total number of arguments
     */
    public int outputStringParameter(Module m, Parameter p, boolean urlFlag, URL url, String host, String path, String fileExtension, String outputLocation, int totalArguments) {
        if (urlFlag) {
            if (fileExtension.equals("list")) {
                // If the list is Valid, request the list contents
                if (validation.isRemoteServerURL(url) && outputValidList) {
                    // Get a copy of the server-side list file
                    path = remoteOperations.requestRemoteListFile(url);
                    validation.addToTempPathsToDelete(path);
                }

                try {
                    BufferedReader in = new BufferedReader(new FileReader(path));
                    String str;
                    while ((str = in.readLine()) != null) {
                        if (!str.equals("")) { // Skip empty lines
                            String trimStr = str.trim();

                            try {
                                totalArguments++;
                            } catch (NumberFormatException nfe) {
                                IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), trimStr + " (List file entry)", "outputList");
                                outputResults.add(iop);
                            }
                        }
                    }

                    in.close();
                    // Every non-empty line was counted, so with the URL counted once before, four
                    // lines give 1 + 4 - 1 = 4.
                    totalArguments--; // Compensate for double count
                } catch (IOException e) {
                    logger.log(Level.WARNING, "BufferedReader for List processing caused exception in Validation inputsExist().\n", e);
                }
            } else if (!fileExtension.equals("")) {
                IOParameter error = new IOParameter(p, p.getName(), false, m.getID(), outputLocation, "outputInvalidList");
                outputResults.add(error);
            }
        } else {
            try {
                // A plain string value is always counted once, and its content is not checked.
                totalArguments++;
            } catch (NumberFormatException nfe) {
                IOParameter iop = new IOParameter(p, p.getName(), false, m.getID(), outputLocation, "output");
                outputResults.add(iop);
            }
        }

        return totalArguments;
    }

    /**
     * Performs Output level Checks over the entire Module.
     * @param absModule the AbstractModule representing the Module to be checked
     */
    public List<ValidationParameterInterface> outputChecks(Module absModule) {
        // Find all the Outputs in the Module
        List<Parameter> outputs = findParameterOutputs(absModule);

        // Checks that must be done on a per-parameter basis
        boolean isDataSink = false;
        if ((absModule instanceof DataModule) && !((DataModule) absModule).isSource()) {
            isDataSink = true;
        }

        for (Parameter p : outputs) {
            int totalArguments = 0;

            if (p.isEnabled()) {
                outputParameterLevelChecks(absModule, p);
                outputInitialCardinalityChecks(absModule, p);

                // Retrieve Values of Parameter
                List<Variable> varList = p.getValues(); // Get the Parameter's Variables
                varList = outputPreVariableLevelChecks(absModule, p, varList); // Data modules supply their own Variables

                Set<String> valueSet = new HashSet<String>();

                // Only File and Directory Parameters may be given values
                boolean isFileDir = p.getParameterType().equals("File") || p.getParameterType().equals("Directory");
                // A non-File, non-Directory parameter that has values is reported once. The
                // continue also skips both cardinality checks for this parameter.
                if (!isFileDir && !varList.isEmpty()) {
                    // Record an error for this Parameter
                    StringOutputParameter err = new StringOutputParameter(p, absModule, "zzzz");
                    outputResults.add(err);

                    // Do no further checks on this Parameter
                    continue;
                }

                for (Variable v : varList) {
                    // Stopping returns null instead of a list. outputResults and the three flags
                    // keep their state in that case.
                    if (validation.isValidationStopped()) {
                        return null;
                    }

                    // Check the Variable to see if {$username} exists, if so, replace it with
                    // the username, so it will be interpreted correctly for both URL checks and
                    // type checks.
                    if (v.getRawValue().contains("{$username}")) {
                        v.setValue(v.getRawValue().replace("{$username}", validation.getUsername()));
                    }

                    String outputHost = "";
                    try {
                        // If the raw value is not a URL, outputHost stays "" and the scratch
                        // directory lookup uses that.
                        outputHost = new URL(v.getRawValue()).getHostAndPortAlways();
                    } catch (InvalidURLException ex) {
                        Logger.getLogger(OutputChecks.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    // Replaces {$tempdir} with the scratch directory of the output host.
                    String replacementValue = UserdataRAM.getUserdataRAM().getScratchDir(outputHost);
                    // If no scratch directory is known for the host, the placeholder is left in
                    // the value.
                    if (v.getRawValue().contains("{$tempdir}") && replacementValue != null) {
                        v.setValue(v.getRawValue().replace("{$tempdir}", replacementValue));
                    }
                    

                    // Skip values already checked for a data sink
                    if (isDataSink && valueSet.contains(v.getRawValue())) {
                        continue;
                    } else {
                        valueSet.add(v.getRawValue());
                        userVariablesCheck.variableInterpretedValue(v);
                    }

                    IOParameter variableError = userVariablesCheck.validVariableCheck(absModule, p, v);
                    if (variableError != null) {
                        outputResults.add(variableError);
                    }

                    // Only check the location if the Variable is valid
                    if (variableError == null) {
                        String outputLocation = v.getInterpretedValue();
                        try {
                            URL url = new URL();
                            String host = "";
                            String path = "";
                            int periodIndex = -1;
                            String fileExtension = "";
                            File fType = new File("");
                            String trimmedStr = "";
                            boolean urlFlag = false;

                            // Check for provided URLs for files
                            if (!dirDump) {
                                if (URL.isValidPipelineURL(outputLocation)) {
                                    // Each valid pipeline URL counts once here, before any type
                                    // handler runs. This is why the list readers subtract one
                                    // after counting the entries.
                                    totalArguments++;
                                    urlFlag = true;
                                    url = new URL(outputLocation);
                                    trimmedStr = url.getPath().trim();
                                    fType = new File(trimmedStr);
                                    // The resolved host address is passed on for building the
                                    // remote FileCheck keys.
                                    host = ConnectionManager.getHostAddress(url.getHost());
                                    path = url.getPath(); // try to get a filetype extension
                                    periodIndex = path.lastIndexOf(".");
                                    // With no period, periodIndex is -1 and the whole path becomes
                                    // the extension. For example, "/a/b.txt" gives "txt" and
                                    // "/a/b" gives "/a/b".
                                    fileExtension = path.substring((periodIndex + 1));

                                    // This must run before the type-specific handlers below,
                                    // because it sets outputValidList, which they read to decide
                                    // whether to fetch a remote list file.
                                    outputVariableLevelChecks(absModule, p, fileExtension, fType, url, host, path);
                                }

                                if (p.getParameterType().equals("File")) {
                                    totalArguments = outputFileParameter(absModule, p, urlFlag, url, path, host, fileExtension, totalArguments);
                                }

                                if (p.getParameterType().equals("Directory")) {
                                    totalArguments = outputDirParameter(totalArguments);
                                }

                                if (p.getParameterType().equals("Number")) {
                                    totalArguments = outputNumberParameter(absModule, p, urlFlag, url, fileExtension, host, path, totalArguments, outputLocation);
                                }

                                if (p.getParameterType().equals("Enumerated")) {
                                    totalArguments = outputEnumParameter(absModule, p, urlFlag, url, host, path, fileExtension, outputLocation, totalArguments);
                                }

                                if (p.getParameterType().equals("String")) {
                                    totalArguments = outputStringParameter(absModule, p, urlFlag, url, host, path, fileExtension, outputLocation, totalArguments);
                                }
                            } else {
                                if (URL.isValidPipelineURL(outputLocation)) {
                                    url = new URL(outputLocation);
                                    host = ConnectionManager.getHostAddress(url.getHost());
                                    path = url.getPath();
                                    trimmedStr = path.trim();
                                    fType = new File(trimmedStr);

                                    outputVariableLevelDirdumpChecks(absModule, p, url, host, trimmedStr, fType, outputLocation);
                                }
                            }
                        } catch (InvalidURLException e) {
                        }
                    }
                }

                // Do a simple cardinality check on the counted arguments
                outputSimpleCardinalityCheck(absModule, p, totalArguments);
            }

            // Do a bound cardinality check
            outputBoundCardinalityCheck(absModule, p, totalArguments);

            // Reset for next Parameter!
            totalArguments = 0;
        }

        // Return results and reset
        List<ValidationParameterInterface> toReturn = new LinkedList<ValidationParameterInterface>();
        // The results are copied out before outputResults is cleared and the flags are reset, so
        // the next module starts from empty state.
        for (ValidationParameterInterface vpi : outputResults) {
            toReturn.add(vpi);
        }

        outputResults.clear();
        dirDump = false;
        dataSink = false;
        outputValidList = false;

        return toReturn;
    }

}
