/*
 * Deletes the module's existing file, raising UserActionException both when the path is missing
 * and when the delete fails.
 */
package server.useraction.executor;

import data.UserAction;

import java.io.File;

import server.useraction.UserActionException;

/**
 * Removes the module's file from the server library.
 */
public class DeleteExecutor implements Executor {

    @Override
    public void execute(UserAction userAction) throws UserActionException {
        File file = ExecutorUtil.existingFile(userAction.getOriginalFilePath());
        // File.delete reports failure only by returning false.
        if (!file.delete()) {
            throw new UserActionException("Unable to delete " + file.getPath());
        }
    }
}
