/*
 * Records one parameter check: the parameter, whether it passed, the location it looked at, and a
 * kind that getMessage maps to a sentence. The NFS flag is kept apart from the result, so a check
 * that passed can still be turned into a problem afterwards.
 */
package validation.parameters;

import data.parameter.Parameter;

/**
 * The result of a check of a file, list or value of a parameter. The kind names the check; a
 * result that is not valid, or that lies outside a shared (NFS) file system, is a problem.
 */
public class IOParameter implements ValidationParameterInterface {

	private final Parameter parameter;
	private final String parameterName;
	private final boolean valid;
	private final String moduleID;
	private final String location;
	private final String kind;
	/**
	 * Set after construction. It overrides valid in isValid and decides the message.
	 */
	private boolean invalidNFS = false;

	public IOParameter(Parameter parameter, String parameterName, boolean valid, String moduleID, String location,
			String kind) {
		this.parameter = parameter;
		this.parameterName = parameterName;
		this.valid = valid;
		this.moduleID = moduleID;
		this.location = location;
		this.kind = kind;
	}

	public void setInvalidNFS(boolean invalidNFS) {
		this.invalidNFS = invalidNFS;
	}

	public Parameter getParameter() {
		return parameter;
	}

	public String getKind() {
		return kind;
	}

	public String getLocation() {
		return location;
	}

	@Override
	public boolean isValid() {
		return valid && !invalidNFS;
	}

	@Override
	public String getModuleID() {
		return moduleID;
	}

	@Override
	public String getParameterName() {
		return parameterName;
	}

	@Override
	public String getMessage() {
		// The location is appended after a colon only when it is neither null nor empty, as in ":
		// /data/a.img".
		String at = location == null || location.length() == 0 ? "" : ": " + location;
		String what;
		// The NFS problem is reported before any kind, because it can be what made an otherwise
		// valid result fail.
		if (invalidNFS) {
			what = "The file is not on a shared (NFS) file system";
		} else if (kind.equals("outputFile")) {
			what = "The list file does not exist";
		} else if (kind.equals("inputInvalidDirDump")) {
			what = "A file is in the place of the output directory";
		} else if (kind.equals("outputInvalidBaseTransformation")) {
			what = "The transformation base is not another parameter of the module";
		} else if (kind.equals("invalidBaseChaining")) {
			what = "The transformation bases form a loop";
		} else if (kind.equals("outputInvalidCardinalityBase")) {
			what = "The cardinality base is not an input of the module";
		} else if (kind.equals("inputFile")) {
			what = "The path holds a backslash";
		} else if (kind.equals("outputIllegalDirInFileParam")) {
			what = "A directory is given to a File parameter";
		} else if (kind.equals("outputTypeCheck")) {
			what = "The file does not have one of the parameter's file types";
		} else if (kind.equals("outputList")) {
			what = "A list file entry is not a valid value";
		} else if (kind.equals("outputInvalidList")) {
			what = "The list file cannot be read";
		} else if (kind.equals("output")) {
			what = "The value is not valid for the parameter's type";
		} else if (kind.equals("undefinedVariable")) {
			what = "The value names a variable that is not defined or has no value";
		} else {
			what = "Check " + kind + " failed";
		}
		// Parameter in, kind inputFile and location C:\x give: Parameter "in": The path holds a
		// backslash: C:\x.
		return "Parameter \"" + parameterName + "\": " + what + at;
	}
}
