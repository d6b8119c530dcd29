/*
 * Decides whether values and connections fit the file types of File parameters. typeCheck tests
 * one path against a parameter's extensions. typeCheckConnections walks an output's concrete
 * connections and reports each one that mixes file and non-file types, or whose two File ends
 * share no extension, which it tests with shareType. Both treat a missing or empty type list, or
 * an empty extension, as accepting any file.
 */
package validation;

import data.Filetype;
import data.module.Module;
import data.parameter.Parameter;

import java.util.LinkedList;
import java.util.List;

import validation.exceptions.ValidationException;

/**
 * File type checks: whether a path has one of a File parameter's types, and whether the
 * parameters an output is connected to accept what it gives.
 */
public final class TypeCheck {

	private TypeCheck() {
	}

	/**
	 * @return true when the parameter is not a File parameter, accepts any file, or the path ends
	 *         in the extension of one of its file types (case ignored)
	 */
	public static boolean typeCheck(Parameter p, String path) {
		if (!"File".equals(p.getParameterType())) {
			return true;
		}
		List<Filetype> types = p.getFileTypes();
		if (types == null || types.isEmpty()) {
			return true;
		}
		// The extension must follow a dot. For the type nii, " Brain.NII " becomes "brain.nii" and
		// matches, while "brainnii" does not.
		String lower = path.trim().toLowerCase();
		for (Filetype ft : types) {
			if (ft.getExtension().length() == 0 || lower.endsWith("." + ft.getExtension().toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the connections of an output: a file output may feed only a file input, and two
	 * File parameters must share a file type unless one of them accepts any file.
	 *
	 * @return one exception per connection that does not fit; empty when all fit
	 */
	public static List<ValidationException> typeCheckConnections(Module m, Parameter p) {
		List<ValidationException> problems = new LinkedList<ValidationException>();
		for (Parameter c : p.getConcreteConnections()) {
			String from = p.getParameterType();
			String to = c.getParameterType();
			// Directory counts as a file type here, so a Directory output may feed a File input.
			// The extension comparison below applies only when both ends are File.
			boolean fromFile = "File".equals(from) || "Directory".equals(from);
			boolean toFile = "File".equals(to) || "Directory".equals(to);
			// Names the target as module.parameter, or gives the bare parameter name when it has
			// no module.
			String target = (c.getModule() == null ? "" : c.getModule().getName() + ".") + c.getName();
			if (fromFile != toFile) {
				problems.add(new ValidationException("Output \"" + p.getName() + "\" (" + from + ") is connected to "
					+ target + " (" + to + ")", m, p));
			} else if ("File".equals(from) && "File".equals(to) && !shareType(p.getFileTypes(), c.getFileTypes())) {
				problems.add(new ValidationException("Output \"" + p.getName() + "\" gives no file type that "
					+ target + " accepts", m, p));
			}
		}
		return problems;
	}

	private static boolean shareType(List<Filetype> a, List<Filetype> b) {
		if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
			return true;
		}
		for (Filetype x : a) {
			// An empty extension on the output side matches everything before the inner loop runs.
			if (x.getExtension().length() == 0) {
				return true;
			}
			for (Filetype y : b) {
				if (y.getExtension().length() == 0 || x.getExtension().equalsIgnoreCase(y.getExtension())) {
					return true;
				}
			}
		}
		return false;
	}
}
