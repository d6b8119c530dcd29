/*
 * Lists the .pipe files of the personal library folder, sorted, and lets the user add, open or
 * remove them. Each button changes the folder or opens a file, and reload then reads the folder
 * again rather than editing the list in place. The window's size and location come from user data
 * through readPair.
 */
package ui.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.listeners.PersonalLibraryListener;
import ui.gui.workflow.WorkflowGUI;

/**
 * The user's own library: saved copies of workflows in the personal library folder of the data
 * home. Add copies the current workflow's file in, Open (or a double-click) opens an entry,
 * Remove deletes it.
 */
public class PersonalLibraryDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(PersonalLibraryDialog.class.getName());

	private final DefaultListModel<File> model = new DefaultListModel<File>();
	private final JList<File> list = new JList<File>(model);

	public PersonalLibraryDialog(JFrame owner) {
		super(owner, "Personal Library");
		JButton add = ComponentFactory.button("Add current workflow");
		JButton open = ComponentFactory.button("Open");
		JButton remove = ComponentFactory.button("Remove");
		add.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addCurrent();
			}
		});
		open.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openSelected();
			}
		});
		remove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				File f = list.getSelectedValue();
				// If the delete fails, the list stays as it is, with no message.
				if (f != null && f.delete()) {
					reload();
				}
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					openSelected();
				}
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(add);
		buttons.add(open);
		buttons.add(remove);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Size is stored as "width,height". For example "500, 400" becomes width 500 and height
		// 400; a missing or unreadable value gives 420 by 320.
		setSize(readPair("personalLibraryFrameSize", new Point(420, 320)).x,
				readPair("personalLibraryFrameSize", new Point(420, 320)).y);
		// Without a stored location the dialog is centred on its owner.
		Point location = readPair("personalLibraryFrameLocation", null);
		if (location != null) {
			setLocation(location);
		} else {
			setLocationRelativeTo(owner);
		}
		setMinimumSize(new Dimension(300, 200));
		PersonalLibraryListener listener = new PersonalLibraryListener(this);
		list.addKeyListener(listener);
		addComponentListener(listener);
		reload();
	}

	/**
	 * Parses "x,y" from user data. A missing key, a non-number or a missing second part (which
	 * throws a RuntimeException) gives the fallback, and parts after the second are ignored.
	 */
	static Point readPair(String key, Point fallback) {
		String s = Userdata.getUserdata().getData(key);
		if (s == null) {
			return fallback;
		}
		try {
			String[] p = s.split(",");
			return new Point(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	public static File getDirectory() {
		return new File(Constants.pipelineHome(), "personalLibrary");
	}

	private void reload() {
		model.clear();
		// listFiles returns null when the folder does not exist, which leaves the list empty.
		File[] files = getDirectory().listFiles();
		if (files == null) {
			return;
		}
		// Sorted by path, so entries appear in name order within the folder.
		Arrays.sort(files);
		for (File f : files) {
			if (f.getName().endsWith(".pipe")) {
				model.addElement(f);
			}
		}
	}

	private void addCurrent() {
		WorkflowGUI w = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
		// An unsaved workflow has no file to copy, so the user is told to save it first.
		if (w == null || w.getFile() == null) {
			JOptionPane.showMessageDialog(this, "Save the workflow first.", "Personal Library",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		File dir = getDirectory();
		// Creates the folder on first use.
		dir.mkdirs();
		try {
			// A library file of the same name is overwritten.
			Files.copy(w.getFile().toPath(), new File(dir, w.getFile().getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Could not add " + w.getFile() + " to the personal library", ex);
			JOptionPane.showMessageDialog(this, "Could not add the workflow: " + ex.getMessage(), "Personal Library",
					JOptionPane.ERROR_MESSAGE);
		}
		// Reloads after a failure too, so the list always matches the folder.
		reload();
	}

	private void openSelected() {
		File f = list.getSelectedValue();
		if (f != null) {
			// Opens the library file itself, not the file it was copied from.
			PipelineFrame.getPipelineFrame().getWorkflowArea().openWorkflow(f);
		}
	}
}
