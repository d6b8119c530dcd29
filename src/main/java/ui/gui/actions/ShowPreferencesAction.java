/*
 * Menu action that opens a new PreferencesDialog, owned by the main frame, each time it runs. It
 * never reads the event, which is why a null event works. The accelerator is comma with the
 * platform's menu shortcut mask.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.PreferencesDialog;

/**
 * Opens the preferences window. The event may be null (the OS X application menu passes none).
 */
public class ShowPreferencesAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	public ShowPreferencesAction() {
		putValue(Action.NAME, "Preferences...");
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, GUIManager.MenuShortcutKeyMask));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		new PreferencesDialog(PipelineFrame.getPipelineFrame()).setVisible(true);
	}
}
