/*
 * Copies the uploaded file into the library, into the folder for the package read from the
 * uploaded module. It refuses to overwrite a file of the same name that is already there.
 */
package server.useraction.executor;

import data.UserAction;

import java.io.File;

import server.useraction.UserActionException;

/**
 * Puts the uploaded module file into the server library, in the folder of its package.
 */
public class AddExecutor implements Executor {

    @Override
    public void execute(UserAction userAction) throws UserActionException {
        File uploaded = ExecutorUtil.existingFile(userAction.getUpdateWithFile());
        // A requested file name keeps only its last path part, so "x/y.pipe" still lands in the
        // package folder as "y.pipe".
        String fileName = userAction.getChangedFileName() != null
                ? new File(userAction.getChangedFileName()).getName() : uploaded.getName();
        // An unreadable upload or one without a package gives "", which packageDir maps to the
        // library root.
        String packageName = ExecutorUtil.defineModulePackage(uploaded.getPath());
        File dst = new File(ExecutorUtil.packageDir(new File(ExecutorUtil.getServerLibraryPath()), packageName), fileName);
        if (dst.exists()) {
            throw new UserActionException("The server library already has " + dst.getPath());
        }
        ExecutorUtil.copy(uploaded, dst);
    }
}
