/*
 * Keeps two last-in-first-out stacks of commands for one workflow. A new command runs and goes on
 * the undo stack. Undo reverts the top command and moves it to the redo stack, and redo runs it
 * again and moves it back. Every change marks the workflow modified and refreshes its menu, so the
 * Undo/Redo labels come from whichever command is now on top.
 */
package ui.common;

import java.util.LinkedList;

/**
 * Runs the commands of one workflow and keeps them for undo and redo.
 */
public class UICommandManager {

	private final Workflow workflow;
	private final LinkedList<Command> undoStack = new LinkedList<Command>();
	private final LinkedList<Command> redoStack = new LinkedList<Command>();

	public UICommandManager(Workflow workflow) {
		this.workflow = workflow;
	}

	/**
	 * Executes the command and puts it on the undo stack; the redo stack is cleared.
	 */
	public void addCommand(Command command) {
		command.execute();
		undoStack.push(command);
		// A new edit empties the redo stack, because the redo commands were made for a state that
		// no longer exists.
		redoStack.clear();
		changed();
	}

	public void undoCommand() {
		if (undoStack.isEmpty()) {
			return;
		}
		Command command = undoStack.pop();
		command.undo();
		redoStack.push(command);
		changed();
	}

	public void redoCommand() {
		if (redoStack.isEmpty()) {
			return;
		}
		Command command = redoStack.pop();
		command.execute();
		undoStack.push(command);
		changed();
	}

	public boolean canUndo() {
		return !undoStack.isEmpty();
	}

	public boolean canRedo() {
		return !redoStack.isEmpty();
	}

	public String getUndoName() {
		return undoStack.isEmpty() ? "Undo" : undoStack.peek().getUndoName();
	}

	public String getRedoName() {
		return redoStack.isEmpty() ? "Redo" : redoStack.peek().getRedoName();
	}

	public void clearCommands() {
		undoStack.clear();
		redoStack.clear();
		// Clearing leaves the modified flag as it is; only the menu's Undo and Redo entries
		// change.
		workflow.updateMenu();
	}

	private void changed() {
		workflow.setModified(true);
		workflow.updateMenu();
	}
}
