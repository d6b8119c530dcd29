/*
 * Overwrites the original file with the uploaded content. It then reads the package again from the
 * new content and moves the file when that package differs and the file was kept in the old
 * package's folder.
 */
package server.useraction.executor;

import data.UserAction;

import java.io.File;

import server.useraction.UserActionException;

/**
 * Replaces the module's file in the server library with the uploaded one, in the folder of the
 * uploaded module's package.
 */
public class UpdateWithExecutor implements Executor {

    @Override
    public void execute(UserAction userAction) throws UserActionException {
        File original = ExecutorUtil.existingFile(userAction.getOriginalFilePath());
        File uploaded = ExecutorUtil.existingFile(userAction.getUpdateWithFile());
        // The original content is replaced here, before the package is compared.
        ExecutorUtil.copy(uploaded, original);

        // An update that changes the package moves the file to the new package's folder.
        String changedPackage = ExecutorUtil.defineModulePackage(original.getPath());
        String originalPackage = userAction.getOriginalPackage();
        File dir = original.getParentFile();
        // Example: package "img" in folder library/img, uploaded package "seg", moves the file to
        // library/seg. An upload with no package reads as "" and moves the file to the library
        // root.
        if (originalPackage != null && !originalPackage.equals(changedPackage) && dir.getParentFile() != null
                && dir.equals(ExecutorUtil.packageDir(dir.getParentFile(), originalPackage))) {
            ExecutorUtil.move(original, new File(ExecutorUtil.packageDir(dir.getParentFile(), changedPackage),
                    original.getName()));
        }
    }
}
