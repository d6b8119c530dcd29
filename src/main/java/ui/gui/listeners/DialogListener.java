/*
 * Key listener that hides its window on Escape, or on W pressed with the platform's menu shortcut
 * modifier. Hiding keeps the window for reuse, since nothing is disposed. Subclasses reach the
 * window through the protected field.
 */
package ui.gui.listeners;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import ui.gui.GUIManager;

/**
 * Closes (hides) its window on Escape or on the close-window shortcut (Ctrl/Cmd-W).
 */
public class DialogListener implements KeyListener {

	protected final Window window;

	public DialogListener(Window window) {
		this.window = window;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		boolean closeKey = e.getKeyCode() == KeyEvent.VK_W
				&& (e.getModifiersEx() & GUIManager.MenuShortcutKeyMask) != 0;
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE || closeKey) {
			window.setVisible(false);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}
}
