/*
 * Callbacks through which UICommandManager marks a workflow modified and refreshes its menu.
 */
package ui.common;

/**
 * A workflow shown in an interface, told by its {@link UICommandManager} when it changes.
 */
public interface Workflow {

	public void setModified(boolean modified);

	public void updateMenu();
}
