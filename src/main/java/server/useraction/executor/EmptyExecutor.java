/*
 * Lets problem reports go through the executor path with no file change.
 */
package server.useraction.executor;

import data.UserAction;

/**
 * A problem report changes no file.
 */
public class EmptyExecutor implements Executor {

    @Override
    public void execute(UserAction userAction) {
    }
}
