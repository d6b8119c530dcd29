/*
 * Edits that can be applied and reverted, run and stacked by UICommandManager for undo and redo.
 */
package ui.common;

/**
 * An undoable edit of a workflow.
 */
public interface Command {

	public void execute();

	public void undo();

	public String getName();

	public String getUndoName();

	public String getRedoName();
}
