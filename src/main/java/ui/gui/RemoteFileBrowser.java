/*
 * Lets the user pick a file on a server through a non-modal dialog. open parses the address, finds
 * saved credentials or asks for them, and requests a connection with this dialog as listener.
 * netConnectionStatus stores the communicator ID and checks the start folder. Each check sends a
 * fileCheck message and disables browsing until netFileCheckResponse or netOpFailed enables it
 * again. Network callbacks do their work on the Swing event thread through invokeLater, and finish
 * reports to the listener at most once.
 */
package ui.gui;

import data.URL;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import messaging.Manager;
import messaging.Message;
import messaging.MessageKeys;

import network.ConnectionInfo;
import network.ConnectionManager;
import network.NetworkListener;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Userdata;

import ui.gui.listeners.RemoteFileBrowserListener;

/**
 * A file chooser over a server's files. It connects (reusing a live connection or the saved
 * account for that server, else asking for one), then lists folders with file checks. Opening an
 * entry checks it: a folder is entered, a file is chosen. The listener gets the chosen server
 * paths (plain paths, without the pipeline:// prefix), or null on cancel.
 */
public class RemoteFileBrowser extends JDialog implements NetworkListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The folder being listed. It changes only when the server answers a check with a folder,
	 * which then supplies the path.
	 */
	private String directory = "/";
	private String host;
	private int port;
	/**
	 * Null until the connection reports Connected. check does nothing while it is null, and once
	 * it is set later status reports are ignored.
	 */
	private String communicatorID;
	private RemoteFileBrowserListener listener;
	/**
	 * Set by finish, so the listener is called at most once and callbacks that arrive after
	 * closing are dropped.
	 */
	private boolean answered;

	private final JTextField pathField = ComponentFactory.textfield(30);
	private final DefaultListModel<String> entries = new DefaultListModel<String>();
	private final JList<String> entryList = new JList<String>(entries);
	private final JLabel statusLabel = ComponentFactory.label(" ");
	private final JButton upButton = ComponentFactory.button("Up");
	private final JButton openButton = ComponentFactory.button("Open");
	private final JButton cancelButton = ComponentFactory.button("Cancel");

	public RemoteFileBrowser() {
		super(PipelineFrame.getPipelineFrame(), "Remote Browse", false);
		entryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JPanel top = new JPanel(new BorderLayout(5, 5));
		top.add(ComponentFactory.label("Folder:"), BorderLayout.WEST);
		top.add(pathField, BorderLayout.CENTER);
		top.add(upButton, BorderLayout.EAST);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancelButton);
		buttons.add(openButton);
		JPanel bottom = new JPanel(new GridLayout(2, 1));
		bottom.add(statusLabel);
		bottom.add(buttons);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(entryList), BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(openButton);
		setSize(new Dimension(460, 380));
		setLocationRelativeTo(getOwner());
		// Browsing stays off until the first folder answer arrives.
		setEnabledBrowsing(false);

		pathField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				check(pathField.getText().trim());
			}
		});
		upButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Up only asks the server about the parent, so directory changes only when the
				// server answers.
				check(parentOf(directory));
			}
		});
		openButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openSelected();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				finish(null);
			}
		});
		entryList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					openSelected();
				}
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				finish(null);
			}
		});
	}

	/**
	 * The folder to show first; a path to a file starts in its folder.
	 */
	public void setDirectory(String dir) {
		// A null or empty value keeps the current start folder, "/" by default.
		if (dir != null && dir.length() > 0) {
			directory = dir;
		}
	}

	/**
	 * Shows the browser for the server "host" or "host:port" and returns at once; the choice
	 * reaches the listener later.
	 */
	public void open(String serverAddress, RemoteFileBrowserListener l) {
		this.listener = l;
		this.answered = false;
		String address = serverAddress == null ? "" : serverAddress.trim();
		// "host:8080" gives port 8080 and "host" the default port. "host:abc" gives -1 and is
		// rejected below. "a:b:c" splits into three parts and keeps the default port.
		String[] hostAndPort = address.split(":");
		host = hostAndPort[0];
		port = URL.DEFAULT_PORT;
		if (hostAndPort.length == 2) {
			try {
				port = Integer.parseInt(hostAndPort[1]);
			} catch (NumberFormatException e) {
				port = -1;
			}
		}
		setTitle("Remote Browse - " + address);
		// The dialog is non-modal, so setVisible returns at once and the checks below run with the
		// window already shown.
		setVisible(true);
		if (host.length() == 0 || port <= 0 || ConnectionManager.getConnectionManager() == null) {
			JOptionPane.showMessageDialog(this, "Not a server address: " + address, "Remote Browse",
				JOptionPane.ERROR_MESSAGE);
			finish(null);
			return;
		}
		statusLabel.setText("Connecting to " + address + "...");
		String user = null;
		String password = null;
		// Takes the first saved connection whose address equals the typed string exactly,
		// including any port. It is used only if both its username and password are non-empty.
		for (ConnectionInfo ci : Userdata.getUserdata().getConnections()) {
			if (address.equals(ci.address) && ci.username != null && ci.username.length() > 0
					&& ci.password != null && ci.password.length() > 0) {
				user = ci.username;
				password = ci.password;
				break;
			}
		}
		if (user == null) {
			JTextField userField = ComponentFactory.textfield(15);
			JPasswordField passwordField = new JPasswordField(15);
			JPanel p = new JPanel(new GridLayout(2, 2, 5, 5));
			p.add(ComponentFactory.label("Username:"));
			p.add(userField);
			p.add(ComponentFactory.label("Password:"));
			p.add(passwordField);
			// Cancelling or closing the login prompt ends the browse with a null result.
			if (JOptionPane.showConfirmDialog(this, p, "Log in to " + address, JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
				finish(null);
				return;
			}
			user = userField.getText().trim();
			password = new String(passwordField.getPassword());
		}
		// The outcome comes back through netConnectionStatus, because this dialog is passed as the
		// listener.
		ConnectionManager.getConnectionManager().getConnection(host, port, user, password, this);
	}

	private void setEnabledBrowsing(boolean enabled) {
		pathField.setEnabled(enabled);
		upButton.setEnabled(enabled);
		openButton.setEnabled(enabled);
		entryList.setEnabled(enabled);
	}

	private static String parentOf(String path) {
		String p = path;
		// Trailing slashes are stripped but a lone "/" is kept, then the path is cut at the last
		// slash. "/a/b/" gives "/a". "/a" gives "/" because the slash is at index 0. "a" gives "/"
		// because no slash is found.
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		int i = p.lastIndexOf('/');
		return i <= 0 ? "/" : p.substring(0, i);
	}

	private String childOf(String name) {
		// Avoids a doubled slash: "/" with "x" gives "/x", and "/a" with "x" gives "/a/x".
		return directory.endsWith("/") ? directory + name : directory + "/" + name;
	}

	private void openSelected() {
		String name = entryList.getSelectedValue();
		// With nothing selected, Open checks the typed path instead.
		if (name == null) {
			check(pathField.getText().trim());
		} else {
			check(childOf(name));
		}
	}

	/**
	 * Asks the server about a path: a folder answer is listed, a file answer is chosen.
	 */
	private void check(String path) {
		// Checks are dropped before the connection exists and for an empty path.
		if (communicatorID == null || path.length() == 0) {
			return;
		}
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		URL url = new URL();
		url.setProtocol(URL.PIPELINE_PROTOCOL);
		url.setHost(host);
		url.setPort(port);
		url.setPath(path);
		// Asks whether the path exists, whether it is a folder, the path as the server reports it,
		// and its listing. The answer handler reads all four.
		List<String> ops = new LinkedList<String>();
		ops.add(FileCheck.Operation.EXISTS);
		ops.add(FileCheck.Operation.DIRECTORY);
		ops.add(FileCheck.Operation.PATH);
		ops.add(FileCheck.Operation.LIST);
		Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
		attachment.put(MessageKeys.CommunicatorID, communicatorID);
		attachment.put(MessageKeys.PathURL, url);
		attachment.put(MessageKeys.EnabledOperations, ops);
		attachment.put(MessageKeys.NetworkListener, this);
		// Sent in the connection manager's name, so the answer comes back through it to this
		// listener.
		Message m = cm.createMessage(Message.MANAGER_NETWORK, "fileCheck", attachment);
		// The message goes to every non-null subscriber of the connection manager.
		for (Manager man : cm.getSubscriber().values()) {
			if (man != null) {
				man.enqueueMessage(m);
			}
		}
		// Browsing is disabled until an answer or failure arrives, so requests do not overlap.
		setEnabledBrowsing(false);
		statusLabel.setText("Reading " + path + "...");
	}

	private void finish(final List<String> paths) {
		if (answered) {
			return;
		}
		answered = true;
		setVisible(false);
		dispose();
		if (listener != null) {
			// The listener always gets 0 as its first argument. The paths are null when the user
			// cancels or an error occurs.
			listener.remoteFilesSelected(0, paths);
		}
	}

	@Override
	public void netConnectionStatus(final ConnectionStatus cs) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (answered || communicatorID != null) {
					return;
				}
				// Only the first Connected report starts the listing. Connecting is waited out,
				// and any other status ends the browse with a null result.
				if ("Connected".equals(cs.getCurrentStatus())) {
					communicatorID = cs.getCommunicatorID();
					check(directory);
				} else if (!"Connecting".equals(cs.getCurrentStatus())) {
					JOptionPane.showMessageDialog(RemoteFileBrowser.this, "Could not connect: " + cs.getCurrentStatus(),
						"Remote Browse", JOptionPane.ERROR_MESSAGE);
					finish(null);
				}
			}
		});
	}

	@Override
	public void netFileCheckResponse(final FileCheck fc) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (answered) {
					return;
				}
				setEnabledBrowsing(true);
				// A missing path leaves the current folder listed and resets the field to it.
				if (fc == null || !fc.exists()) {
					statusLabel.setText("No such file or folder" + (fc == null ? "" : ": " + fc.getPath()));
					pathField.setText(directory);
					return;
				}
				if (fc.isDirectory()) {
					directory = fc.getPath();
					pathField.setText(directory);
					entries.clear();
					// The listing is cloned before sorting, so whatever array list() returned is
					// not reordered. A null listing shows as empty.
					String[] names = fc.list() == null ? new String[0] : fc.list().clone();
					Arrays.sort(names);
					for (String n : names) {
						entries.addElement(n);
					}
					statusLabel.setText(names.length + " entries");
				} else {
					// Any existing non-folder answer ends the browse with a one-element list
					// holding that path.
					List<String> chosen = new ArrayList<String>();
					chosen.add(fc.getPath());
					finish(chosen);
				}
			}
		});
	}

	@Override
	public void netOpFailed(final ProblemReply pr) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// After a failure, browsing is enabled again only if a connection exists. Before
				// connecting it stays disabled.
				setEnabledBrowsing(communicatorID != null);
				statusLabel.setText("Failed: " + (pr == null ? "" : pr.getDetail()));
				pathField.setText(directory);
			}
		});
	}

	@Override
	public void netTransferProgress(FileTransferProgress ftp) {
	}

	@Override
	public void netConnectionsList(List<CommunicatorInfo> communicatorInfos) {
	}

	@Override
	public void netFoundConnection(String communicatorID, CommunicatorInfo info) {
	}

	@Override
	public void netDirListing(DirListing dl) {
	}
}
