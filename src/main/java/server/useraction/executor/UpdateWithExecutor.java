package server.useraction.executor;

import data.UserAction;

import java.io.File;

import server.useraction.UserActionException;

/**
 * Replaces the module's file in the server library with the uploaded one.
 */
public class UpdateWithExecutor implements Executor {

    @Override
    public void execute(UserAction userAction) throws UserActionException {
        File original = ExecutorUtil.existingFile(userAction.getOriginalFilePath());
        File uploaded = ExecutorUtil.existingFile(userAction.getUpdateWithFile());
        ExecutorUtil.copy(uploaded, original);
    }
}
