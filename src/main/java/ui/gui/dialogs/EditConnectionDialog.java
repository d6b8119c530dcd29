/*
 * A modal form for one ConnectionInfo. The constructor fills the fields from it, or from a fresh
 * instance. OK and Cancel only hide the dialog. showDialog then reads the confirmed flag and, on
 * OK, writes the trimmed fields back into that same object and returns it.
 */
package ui.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import network.ConnectionInfo;
import ui.gui.ComponentFactory;

/**
 * Edits a saved server connection (name, address, user name and an optional password), or makes
 * a new one. An empty password means it is asked for when connecting.
 */
public class EditConnectionDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final ConnectionInfo connection;
	private final JTextField nameField = ComponentFactory.textfield(22);
	private final JTextField addressField = ComponentFactory.textfield(22);
	private final JTextField usernameField = ComponentFactory.textfield(22);
	private final JPasswordField passwordField = new JPasswordField(22);
	/**
	 * Set by the buttons and read by showDialog after the modal setVisible returns.
	 */
	private boolean confirmed = false;

	/**
	 * @param ci the connection to edit, or null for a new one
	 */
	public EditConnectionDialog(JDialog owner, ConnectionInfo ci) {
		super(owner, ci == null ? "New Connection" : "Edit Connection", true);
		// The object passed in is edited in place; callers get it back from showDialog.
		this.connection = ci == null ? new ConnectionInfo() : ci;
		nameField.setText(connection.name);
		addressField.setText(connection.address);
		usernameField.setText(connection.username);
		// A password is shown only when one is stored.
		if (connection.hasPassword && connection.password != null) {
			passwordField.setText(connection.password);
		}

		JPanel fields = new JPanel(new GridLayout(4, 2, 5, 5));
		fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
		fields.add(ComponentFactory.label("Name:"));
		fields.add(nameField);
		fields.add(ComponentFactory.label("Server (host[:port]):"));
		fields.add(addressField);
		fields.add(ComponentFactory.label("Username:"));
		fields.add(usernameField);
		fields.add(ComponentFactory.label("Password (optional):"));
		fields.add(passwordField);

		JButton ok = ComponentFactory.button("OK");
		JButton cancel = ComponentFactory.button("Cancel");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				confirmed = true;
				// Hidden rather than disposed, so showDialog can still read the fields.
				setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				confirmed = false;
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		// Pressing Enter in any field acts as OK.
		getRootPane().setDefaultButton(ok);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Shows the dialog (modal); OK writes the fields into the connection.
	 *
	 * @return the connection edited (or made), or null when cancelled
	 */
	public ConnectionInfo showDialog() {
		// Reset so that closing with the window button, which runs neither listener, counts as a
		// cancel.
		confirmed = false;
		setVisible(true);
		if (!confirmed) {
			return null;
		}
		connection.name = nameField.getText().trim();
		connection.address = addressField.getText().trim();
		connection.username = usernameField.getText().trim();
		String password = new String(passwordField.getPassword());
		// The password is not trimmed. An empty one clears hasPassword and is stored as the empty
		// string.
		connection.hasPassword = password.length() > 0;
		connection.password = password;
		return connection;
	}
}
