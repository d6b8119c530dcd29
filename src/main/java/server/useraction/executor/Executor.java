/*
 * Each kind of action has one implementation, and each failure is reported as a
 * UserActionException carrying the cause.
 */
package server.useraction.executor;

import data.UserAction;

import server.useraction.UserActionException;

/**
 * Applies one kind of {@link UserAction} to the server library's .pipe files.
 */
public interface Executor {

    public void execute(UserAction userAction) throws UserActionException;
}
