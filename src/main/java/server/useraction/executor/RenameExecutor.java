/*
 * Renames in two independent steps. The name attribute is rewritten when a changed name is given,
 * and the file is renamed inside its own folder when a changed file name is given.
 */
package server.useraction.executor;

import data.UserAction;

import java.io.File;

import org.jdom.Document;

import server.useraction.UserActionException;

/**
 * Gives the module a new name, and its file a new name when one is asked for.
 */
public class RenameExecutor implements Executor {

    @Override
    public void execute(UserAction userAction) throws UserActionException {
        File file = ExecutorUtil.existingFile(userAction.getOriginalFilePath());
        if (userAction.getChangedName() != null) {
            Document doc = ExecutorUtil.readDocument(file.getPath());
            ExecutorUtil.getModuleElement(doc).setAttribute("name", userAction.getChangedName());
            ExecutorUtil.writeDocument(doc, file);
        }
        if (userAction.getChangedFileName() != null) {
            // Only the last path part of the requested name is kept, so the file never leaves its
            // folder. An unchanged name skips the move.
            File dst = new File(file.getParentFile(), new File(userAction.getChangedFileName()).getName());
            if (!dst.equals(file)) {
                ExecutorUtil.move(file, dst);
            }
        }
    }
}
