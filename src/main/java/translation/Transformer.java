/*
 * Rewrites the file-name part of a ParameterArgument's path or string by applying
 * ParameterTransformations in list order, leaving any directory prefix as written. The list form
 * sorts the transformations, then maps each argument through the single-argument form. That form
 * builds a fresh argument and transforms a cloned URL, while doTransformations does the string
 * work for both kinds of argument.
 */
package translation;

import data.ParameterTransformation;
import data.URL;
import data.Variable;
import data.module.ModuleGroup;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import util.NativeCalls;

/**
 *
 * Applies {ParameterTransformation}s to {ParameterArgument}s
 *
 *
 */
public class Transformer {

    /**
     * Splits on either slash or backslash and edits only the last segment. Before each step the
     * argument has its variable references resolved against mg. Example: /data/a.txt with Append
     * .bak and then Subtract .txt becomes a.txt.bak; Subtract finds no .txt ending and leaves it,
     * giving /data/a.txt.bak.
     */
    private static String doTransformations(String original, List<ParameterTransformation> transformations, ModuleGroup mg) {
        if (transformations == null) {
            return original;
        }

        String[] pathParts = original.split("\\\\|/");

        String originalFileName = pathParts[pathParts.length - 1];
        String transformedFileName = originalFileName;

        for (ParameterTransformation t : transformations) {
            ParameterTransformation.Operation operation = t.getOperation();
            String argument = t.getArgument();

            argument = Variable.resolveVariableReferences(mg, argument);

            if (operation == ParameterTransformation.Operation.Append) {
                transformedFileName = transformedFileName + argument;
            } else if (operation == ParameterTransformation.Operation.Prepend) {
                transformedFileName = argument + transformedFileName;
            } else if (operation == ParameterTransformation.Operation.Replace) {
                // A limit of -1 keeps empty parts. The text before the first colon is the target
                // and the text after the last colon is the replacement, so 'txt:csv' swaps txt for
                // csv and 'txt:' swaps it for an empty string.
                String[] arguments = argument.split(":", -1);
                transformedFileName = NativeCalls.replaceFirst(transformedFileName, arguments[0], arguments[arguments.length - 1]);
            } else if (operation == ParameterTransformation.Operation.Subtract) {
                // Removes the argument only when it is the trailing text, so Subtract .gz turns
                // a.fq.gz into a.fq and leaves a.gz.txt alone.
                if(transformedFileName.endsWith(argument)) {
                    int subtractIndex = transformedFileName.lastIndexOf(argument);
                    transformedFileName = transformedFileName.substring(0, subtractIndex);
                }
            }
        }

        // lastIndexOf locates the original name at the end of the path, and the directory part
        // before it is kept exactly as written.
        int index = original.lastIndexOf(originalFileName);
        return original.substring(0, index) + transformedFileName;
    }

    /**
     * Changes the URL passed in; doTransformationsPA hands it a clone, so the original argument's
     * URL is not altered.
     */
    private static URL doTransformationsURL(URL originalURL, List<ParameterTransformation> transformations, ModuleGroup mg) {
        String transformedPath = doTransformations(originalURL.getPath(), transformations, mg);
        originalURL.setPath(transformedPath);
        return originalURL;
    }

    /**
     * Only the value, id, type, filetype (for URL arguments) and metadata URL are carried to the
     * new argument. A 'File' argument must already have a filetype, since setFiletype rejects null
     * for that type.
     */
    public static ParameterArgument doTransformationsPA(ParameterArgument originalArg, List<ParameterTransformation> transformations, ModuleGroup mg) {
        ParameterArgument transformedPA = null;
        if (originalArg.isURL()) {

            URL urlClone = originalArg.getURL().clone();
            urlClone = doTransformationsURL(urlClone, transformations, mg);

            transformedPA = new ParameterArgument(urlClone,
                    originalArg.getParameterId(), originalArg.getParameterType());
            transformedPA.setFiletype(originalArg.getFiletype());

        } else {
            String transformed = doTransformations(originalArg.getString(), transformations, mg);
            transformedPA = new ParameterArgument(transformed,
                    originalArg.getParameterId(), originalArg.getParameterType());
        }

        if (originalArg.getMetadataURL() != null) {
            transformedPA.setMetadataURL(originalArg.getMetadataURL().clone());
        }

        return transformedPA;

    }

    public static List<ParameterArgument> doTransformationsPA(List<ParameterArgument> originalArgs, List<ParameterTransformation> transformations, ModuleGroup mg) {
        List<ParameterArgument> transformedArgs = new LinkedList<ParameterArgument>();

        if (!transformations.isEmpty()) {
            // Sorts the caller's list in place by the transformations' natural ordering before any
            // argument is processed.
            Collections.sort(transformations); // make sure the list is in order of operation
            for (ParameterArgument originalArg : originalArgs) {

                ParameterArgument transformedArg = doTransformationsPA(originalArg, transformations, mg);
                if (transformedArg != null) {
                    transformedArgs.add(transformedArg);
                } else {
                    System.err.println("doTransformationsPA: ERROR: doTransformationsPA failed for parameter " + originalArg.getParameterId());
                }
            }
        } else {
            // With no transformations each argument is still cloned, so the result does not share
            // argument objects with the input list.
            for (ParameterArgument arg : originalArgs) {
                transformedArgs.add(arg.clone());
            }
        }

        return transformedArgs;

    }
}
