/*
 * Lists the workflow files of the library folder and opens one on double-click. reload() fills the
 * list model with the .pipe files found directly in that folder and one level down, in server
 * subfolders. The cell renderer turns each File into a display name. Double-clicking hands the
 * selected File to the main window's workflow area.
 */
package ui.gui.panels;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;

/**
 * The library at the left of the main window: the workflow files (*.pipe) of the library folder
 * under the data home, one folder per server the library came from. Double-clicking an entry
 * opens it.
 */
public class LibraryPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final DefaultListModel<File> model = new DefaultListModel<File>();
	private final JList<File> list = new JList<File>(model);

	public LibraryPanel() {
		super(new BorderLayout());
		add(ComponentFactory.label("Library"), BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				// Only names ending in ".pipe" reach the model, so cutting the last 5 characters
				// removes exactly that suffix: "align.pipe" shows as "align".
				String name = ((File) value).getName();
				// an entry of a server's library names that server
				File folder = ((File) value).getParentFile();
				// A file directly in the library folder gets no suffix, while
				// library/hostA/align.pipe shows as "align (hostA)".
				String server = folder.equals(getLibraryDirectory()) ? "" : " (" + folder.getName() + ")";
				return super.getListCellRendererComponent(l, name.substring(0, name.length() - 5) + server, index,
						isSelected, cellHasFocus);
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Both a double click and a selected entry are needed, so a double click on empty
				// space below the last entry opens nothing.
				if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
					PipelineFrame.getPipelineFrame().getWorkflowArea().openWorkflow(list.getSelectedValue());
				}
			}
		});
		// Filling the list here means the panel shows the library as soon as it is built, with no
		// separate call needed.
		reload();
	}

	/**
	 * A new File is built on each call, so it follows whatever Constants.pipelineHome() returns at
	 * that moment.
	 */
	public static File getLibraryDirectory() {
		return new File(Constants.pipelineHome(), "library");
	}

	/**
	 * Reads the library folder again.
	 */
	public final void reload() {
		// The model is cleared first, so a missing folder leaves the list empty instead of showing
		// stale entries.
		model.clear();
		File dir = getLibraryDirectory();
		// listFiles() returns null when the folder does not exist or cannot be read, and that ends
		// the reload with an empty list.
		File[] entries = dir.listFiles();
		if (entries == null) {
			return;
		}
		// Sorting by path gives a stable alphabetical order, and each subfolder's files are listed
		// where the subfolder sorts; deeper folders are not scanned.
		Arrays.sort(entries);
		for (File f : entries) {
			if (f.isDirectory()) {
				File[] pipes = f.listFiles();
				if (pipes == null) {
					continue;
				}
				Arrays.sort(pipes);
				for (File p : pipes) {
					if (p.getName().endsWith(".pipe")) {
						model.addElement(p);
					}
				}
			} else if (f.getName().endsWith(".pipe")) {
				model.addElement(f);
			}
		}
	}

	/**
	 * The library servers ("host" or "host:port") configured for the panel: none in this client, so
	 * Update Library asks the connected servers. A folder of a server's library is no configuration.
	 */
	public List<String> getServers() {
		// A new empty list is returned on each call, so callers may change it freely.
		return new ArrayList<String>();
	}

	public int getModuleCount() {
		return model.getSize();
	}
}
