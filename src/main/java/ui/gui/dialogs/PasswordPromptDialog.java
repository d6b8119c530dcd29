/*
 * Asks for a password, and for a user name too when none is given, in a modal dialog. showDialog
 * blocks until OK or Cancel hides the dialog, then returns what OK captured. getUsername and
 * isSaveRequested are read afterwards.
 */
package ui.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import ui.gui.ComponentFactory;

/**
 * Asks for the password of a server account; when no user name is known it asks for that too.
 */
public class PasswordPromptDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField usernameField = ComponentFactory.textfield(18);
	private final JPasswordField passwordField = new JPasswordField(18);
	/** Offered by the GUI client: keep the user name and password in the user data. */
	private final JCheckBox saveBox = new JCheckBox("Save user name and password");
	/**
	 * Stays null unless OK is pressed, so a cancelled dialog or one closed from the window title
	 * yields null.
	 */
	private String password = null;

	public PasswordPromptDialog(JDialog owner, String address, String username) {
		this(owner, address, username, false);
	}

	/**
	 * @param offerSave also show a box that asks to save the login in the user data
	 */
	public PasswordPromptDialog(JDialog owner, String address, String username, boolean offerSave) {
		super(owner, "Password for " + address, true);
		// A null or empty user name adds a second grid row that asks for one.
		boolean askUser = username == null || username.length() == 0;
		JPanel fields = new JPanel(new GridLayout(askUser ? 2 : 1, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		if (askUser) {
			fields.add(ComponentFactory.label("Username:"));
			fields.add(usernameField);
		} else {
			// The known name goes into the field even though the field is not shown, so
			// getUsername returns it.
			usernameField.setText(username);
		}
		fields.add(ComponentFactory.label("Password:"));
		fields.add(passwordField);

		JButton ok = ComponentFactory.button("OK");
		JButton cancel = ComponentFactory.button("Cancel");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The typed characters are copied into a String before the dialog hides.
				password = new String(passwordField.getPassword());
				setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				password = null;
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		if (offerSave) {
			buttons.add(saveBox);
		}
		buttons.add(cancel);
		buttons.add(ok);
		// Enter presses OK.
		getRootPane().setDefaultButton(ok);
		getContentPane().add(ComponentFactory.label("  Log in to " + address), BorderLayout.NORTH);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Shows the dialog (modal).
	 *
	 * @return the password typed, or null when cancelled
	 */
	public String showDialog() {
		// Cleared first so that an earlier OK cannot leak into this showing.
		password = null;
		// The dialog is modal, so this call blocks until a button hides it.
		setVisible(true);
		return password;
	}

	/**
	 * @return the user name given, or typed when none was given
	 */
	public String getUsername() {
		// Surrounding spaces are trimmed from the name.
		return usernameField.getText().trim();
	}

	/**
	 * @return whether the user asked to save the user name and password
	 */
	public boolean isSaveRequested() {
		return saveBox.isSelected();
	}
}
