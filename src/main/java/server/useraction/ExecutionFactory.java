/*
 * Runs one user action by choosing an executor from the action's type and recording the outcome on
 * the action itself. execute gets a fresh executor from createExecutor and runs it. If the
 * executor throws UserActionException, that message becomes the failure status; otherwise the
 * action is marked as succeeded. The same object is returned, so callers read the result from the
 * action they passed in.
 */
package server.useraction;

import data.UserAction;

import server.useraction.executor.AddExecutor;
import server.useraction.executor.ChangePackageExecutor;
import server.useraction.executor.DeleteExecutor;
import server.useraction.executor.EmptyExecutor;
import server.useraction.executor.Executor;
import server.useraction.executor.RenameExecutor;
import server.useraction.executor.UpdateWithExecutor;

/**
 * The execution factory. Provides execution of one user action
 * 
 */
public class ExecutionFactory {
    /**
     * Executing one user action. Returning same user action back with status as
     * a result of execution.
     */
    public UserAction execute(UserAction userAction) {
        Executor executor = createExecutor(userAction.getAction());
        try {
            executor.execute(userAction);
            // Reached only when the executor returned normally. A runtime exception is not caught,
            // so it propagates and leaves the status as it was.
            userAction.setStatusAsSucceed();
        } catch (UserActionException ex) {
            userAction.setStatusAsFailed(ex.getMessage());
        }
        return userAction;
    }

    /**
     * Creating an executor by type from {@link UserAction.Action}
     */
    private Executor createExecutor(UserAction.Action action) {
        Executor executor = null;
        switch (action) {
        case ADD:
            executor = new AddExecutor();
            break;
        case DELETE:
            executor = new DeleteExecutor();
            break;
        // PROBLEM shares EmptyExecutor with the default branch, so it is marked succeeded whenever
        // it runs.
        case PROBLEM:
            executor = new EmptyExecutor();
            break;
        case RENAME:
            executor = new RenameExecutor();
            break;
        case CHANGE_PACKAGE:
            executor = new ChangePackageExecutor();
            break;
        case UPDATE_WITH:
            executor = new UpdateWithExecutor();
            break;
        default:
            executor = new EmptyExecutor();
            break;
        }
        return executor;
    }

}
