/*
 * Rewrites the module's package attribute in place. It then moves the file only when the file sits
 * in the folder that the old package maps to; a file kept anywhere else stays where it is.
 */
package server.useraction.executor;

import data.UserAction;

import java.io.File;

import org.jdom.Document;

import server.useraction.UserActionException;

/**
 * Moves the module to another package: its package attribute and the package folder its file is
 * kept in.
 */
public class ChangePackageExecutor implements Executor {

    @Override
    public void execute(UserAction userAction) throws UserActionException {
        File file = ExecutorUtil.existingFile(userAction.getOriginalFilePath());
        String changedPackage = userAction.getChangedPackage();
        // A blank package is refused before anything is written, since packageDir would map it to
        // the library root.
        if (changedPackage == null || changedPackage.trim().isEmpty()) {
            throw new UserActionException("No package to move " + file.getPath() + " to");
        }
        Document doc = ExecutorUtil.readDocument(file.getPath());
        ExecutorUtil.getModuleElement(doc).setAttribute("package", changedPackage);
        ExecutorUtil.writeDocument(doc, file);

        // A file kept in its package's folder moves to the folder of the new package.
        File dir = file.getParentFile();
        String originalPackage = userAction.getOriginalPackage();
        // The folder test uses packageDir on the old package, so package "a/b" matches folder
        // "a_b". The attribute is already written by the time move may refuse an existing target.
        if (originalPackage != null && dir.getParentFile() != null
                && dir.equals(ExecutorUtil.packageDir(dir.getParentFile(), originalPackage))) {
            File dst = new File(ExecutorUtil.packageDir(dir.getParentFile(), changedPackage), file.getName());
            ExecutorUtil.move(file, dst);
        }
    }
}
