/*
 * Static rules for whether two parameters may be joined on the canvas. The result is a message to
 * show rather than a boolean. canBeConnected first puts the pair in output-then-input order, then
 * checks the ends in a fixed order and returns the first failure. fileTypesMatch is the extension
 * test, and it is used only for user-drawn connections into a file input.
 */
package ui.gui.workflow;

import data.Filetype;
import data.parameter.Parameter;

/**
 * Rules for connecting two parameters on the canvas.
 */
public class WorkflowDesigner {

	/**
	 * Checks whether an output can feed an input. The smartline flag tells how strictly file
	 * types are compared: 0 for a connection drawn by the user, where the file types must share
	 * an extension, and any other value for a connection re-made by the program, which only needs
	 * matching parameter types.
	 *
	 * @return null when the connection is allowed, else the reason it is not
	 */
	public static String canBeConnected(Parameter out, Parameter in, int smartlineFlag, boolean ignoreAlreadyConnected) {
		if (out == null || in == null) {
			return "Both ends of a connection need a parameter.";
		}
		if (out.isInput() == in.isInput()) {
			return "A connection must join an output to an input.";
		}
		// After this swap, out is always the output, so the order of the two arguments does not
		// matter.
		if (out.isInput()) {
			Parameter t = out;
			out = in;
			in = t;
		}
		// Two parameters that both have no module are not treated as belonging to the same module.
		if (out.getModule() != null && out.getModule() == in.getModule()) {
			return "A module cannot be connected to itself.";
		}
		if (!ignoreAlreadyConnected && out.getConnections().contains(in)) {
			return "These parameters are already connected.";
		}
		String outType = out.getParameterType();
		String inType = in.getParameterType();
		// A missing type on either side passes this check.
		if (outType != null && inType != null && !outType.equals(inType)) {
			return "A " + outType + " output cannot be connected to a " + inType + " input.";
		}
		if (smartlineFlag == 0 && Parameter.TYPE_FILE.equals(inType) && !fileTypesMatch(out, in)) {
			return "The file types of " + out.getName() + " and " + in.getName() + " do not match.";
		}
		return null;
	}

	private static boolean fileTypesMatch(Parameter out, Parameter in) {
		// A side with no file types accepts any file, as does an empty extension on either side.
		// Extensions are compared without regard to case, e.g. outputs [txt, csv] and input [CSV]
		// match.
		if (out.getFileTypes() == null || in.getFileTypes() == null || out.getFileTypes().isEmpty()
				|| in.getFileTypes().isEmpty()) {
			return true;
		}
		for (Filetype a : out.getFileTypes()) {
			for (Filetype b : in.getFileTypes()) {
				if (a.getExtension().isEmpty() || b.getExtension().isEmpty()
						|| a.getExtension().equalsIgnoreCase(b.getExtension())) {
					return true;
				}
			}
		}
		return false;
	}
}
