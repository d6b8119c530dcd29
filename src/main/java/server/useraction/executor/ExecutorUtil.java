/*
 * Helpers shared by the executors: they find the module element in a parsed .pipe document,
 * rewrite it with JDOM, map package names to library folders, and copy or move files. The public
 * define methods swallow read failures and return "". The package-private helpers throw
 * UserActionException instead. Executors call existingFile, then readDocument, getModuleElement
 * and writeDocument, then packageDir with copy or move.
 */
package server.useraction.executor;

import data.UserAction;
import data.loaders.Loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import pipeline.Constants;

import server.useraction.UserActionException;

/**
 * Reads and changes the module of a server-library .pipe file: a "pipeline" root whose module
 * group holds the one module (or is itself the module when it holds several).
 */
public class ExecutorUtil {

    /**
     * Children with these names are parts of the document rather than modules, so they are skipped
     * when modules are counted.
     */
    private static final String[] NOT_MODULES = {"variables", "annotations", "connections"};

    /**
     * The folder of the server library: one folder per package, holding the modules' .pipe files.
     */
    public static String getServerLibraryPath() {
        // The two parts are joined without a separator, so the result is a folder inside the home
        // only when pipelineHome ends with one.
        return Constants.pipelineHome() + "library";
    }

    /**
     * The element name of the file's module (module, dataModule, moduleGroup, ...), or "" when
     * the file cannot be read.
     */
    public static String defineModuleType(String pipeFilePath) {
        try {
            return getModuleElement(readDocument(pipeFilePath)).getName();
        } catch (UserActionException ex) {
            return "";
        }
    }

    /**
     * The package attribute of the file's module, or "" when it has none.
     */
    public static String defineModulePackage(String pipeFilePath) {
        try {
            String packageName = getModuleElement(readDocument(pipeFilePath)).getAttributeValue("package");
            // A missing attribute reads as "", which packageDir maps to the library root.
            return packageName == null ? "" : packageName;
        } catch (UserActionException ex) {
            return "";
        }
    }

    /**
     * Takes the package and the name of a new module from its uploaded file.
     */
    public static void updatePackageAndNameFromTempFile(UserAction userAction) {
        try {
            Element module = getModuleElement(readDocument(userAction.getUpdateWithFile()));
            userAction.setChangedPackage(module.getAttributeValue("package"));
            userAction.setChangedName(module.getAttributeValue("name"));
        } catch (UserActionException ex) {
            // On failure, the changed package and name are left as they were and only the error
            // message is set.
            userAction.setErrorMessage(ex.getMessage());
        }
    }

    static Document readDocument(String pipeFilePath) throws UserActionException {
        if (pipeFilePath == null) {
            throw new UserActionException("No file given");
        }
        try {
            // A parse error and a read error get separate messages, so a file that is not a
            // workflow can be told apart from one that cannot be read.
            return Loader.newBuilder().build(new File(pipeFilePath));
        } catch (JDOMException ex) {
            throw new UserActionException("Not a workflow file: " + pipeFilePath + " (" + ex.getMessage() + ")");
        } catch (IOException ex) {
            throw new UserActionException("Unable to read " + pipeFilePath + " (" + ex.getMessage() + ")");
        }
    }

    static void writeDocument(Document doc, File file) throws UserActionException {
        try (OutputStream out = new FileOutputStream(file)) {
            new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
        } catch (IOException ex) {
            throw new UserActionException("Unable to write " + file.getPath() + " (" + ex.getMessage() + ")");
        }
    }

    static Element getModuleElement(Document doc) throws UserActionException {
        Element group = doc.getRootElement();
        // A pipeline root is unwrapped to its first child, the module group; any other root is
        // treated as the group itself.
        if ("pipeline".equals(group.getName())) {
            List<?> children = group.getChildren();
            if (children.isEmpty()) {
                throw new UserActionException("The workflow file holds no module");
            }
            group = (Element) children.get(0);
        }
        Element module = null;
        // Example: a group holding variables, one module and connections returns that module. A
        // group holding two modules, or none, returns the group.
        for (Object o : group.getChildren()) {
            Element child = (Element) o;
            if (isModule(child)) {
                if (module != null) {
                    // A second module means the group itself is the module, so the scan stops
                    // here.
                    return group;
                }
                module = child;
            }
        }
        return module == null ? group : module;
    }

    private static boolean isModule(Element e) {
        for (String name : NOT_MODULES) {
            if (name.equals(e.getName())) {
                return false;
            }
        }
        return true;
    }

    static File existingFile(String path) throws UserActionException {
        if (path == null || !new File(path).isFile()) {
            throw new UserActionException("No such file: " + path);
        }
        return new File(path);
    }

    static File packageDir(File libraryDir, String packageName) {
        // After trimming, characters that are not allowed in file names become "_", so " a/b:c "
        // gives folder "a_b_c".
        String dirName = packageName.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        // A name made only of dots, such as "..", would point at the current or parent folder, so
        // it becomes "__".
        dirName = dirName.matches("\\.+") ? dirName.replace('.', '_') : dirName;
        // An empty or all-blank package maps to the library root itself.
        return dirName.isEmpty() ? libraryDir : new File(libraryDir, dirName);
    }

    static void copy(File src, File dst) throws UserActionException {
        try {
            // Creates the package folder on first use. REPLACE_EXISTING lets UpdateWithExecutor
            // overwrite the original; AddExecutor checks for an existing target before it gets
            // here.
            dst.getParentFile().mkdirs();
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new UserActionException("Unable to copy " + src.getPath() + " to " + dst.getPath() + " (" + ex.getMessage() + ")");
        }
    }

    static void move(File src, File dst) throws UserActionException {
        // Unlike copy, move never overwrites. This check gives a clearer message than the
        // exception Files.move would throw.
        if (dst.exists()) {
            throw new UserActionException("The server library already has " + dst.getPath());
        }
        try {
            dst.getParentFile().mkdirs();
            Files.move(src.toPath(), dst.toPath());
        } catch (IOException ex) {
            throw new UserActionException("Unable to move " + src.getPath() + " to " + dst.getPath() + " (" + ex.getMessage() + ")");
        }
    }
}
