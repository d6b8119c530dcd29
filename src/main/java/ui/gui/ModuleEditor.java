/*
 * Declares the four no-argument callbacks each tab of the module properties dialog implements, so
 * tabs keep their own state between calls.
 */
package ui.gui;

/**
 * One tab of the module properties dialog. On OK the dialog asks every tab preOkEditAction
 * (false keeps the dialog open), then calls okEditAction on each; Cancel calls cancelEditAction.
 */
public interface ModuleEditor {

	public boolean preOkEditAction();

	public void okEditAction();

	public void cancelEditAction();

	public void tabActivated();
}
