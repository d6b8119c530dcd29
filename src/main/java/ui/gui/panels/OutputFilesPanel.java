/*
 * Asks the execution manager for the output files of one module instance, collects the answers in
 * a list and lets the user view or download them. populateOutputFiles() records the module ID and
 * instance, then sends one query per output. Answers arrive later through setOutputFiles(), which
 * keeps only those matching the recorded pair. view() and download() read files in place for a
 * local run, or fetch them through the DownloadManager when the workflow runs on a server. This
 * panel is the download listener, and the toView set tells a view download apart from a save
 * download.
 */
package ui.gui.panels;

import data.PreferencesConstants;
import data.URL;
import data.module.Module;
import data.parameter.Parameter;

import entity.EntityRequest;

import execution.message.OutputFilesQueryMessage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import network.PLConnection;

import pipeline.Preferences;

import ui.gui.ComponentFactory;
import ui.gui.DownloadManager;
import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.DataSinkOutputsDialog;
import ui.gui.dialogs.TextViewDialog;
import ui.gui.listeners.DialogListener;
import ui.gui.listeners.DownloadManagerListener;
import ui.gui.workflow.WorkflowGUI;

import util.FileCopier;

/**
 * The output files of one instance of a module in a run: asked from the execution manager that
 * runs it, listed as they arrive, and downloadable when they are on a server.
 */
public class OutputFilesPanel extends JPanel implements DownloadManagerListener {

	private static final long serialVersionUID = 1L;

	private final Window owner;
	private final WorkflowGUI workflow;
	private final DefaultListModel<URL> model = new DefaultListModel<URL>();
	private final JList<URL> list = new JList<URL>(model);
	private final JButton downloadButton;
	/**
	 * Set by populateOutputFiles() and reset to null by clear(). While it is null,
	 * setOutputFiles() drops every answer.
	 */
	private String moduleId;
	/**
	 * Compared with the instance of each answer; it only has meaning while moduleId is set.
	 */
	private int instance;
	/** Local copies being downloaded to be viewed. */
	private final Set<String> toView = new HashSet<String>();

	public OutputFilesPanel(Window owner, WorkflowGUI workflow, DialogListener listener) {
		super(new BorderLayout());
		this.owner = owner;
		this.workflow = workflow;
		list.addKeyListener(listener);
		add(new JScrollPane(list), BorderLayout.CENTER);
		downloadButton = ComponentFactory.button("Download...");
		downloadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				download();
			}
		});
		JButton viewButton = ComponentFactory.button("View");
		viewButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				view();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(viewButton);
		buttons.add(downloadButton);
		add(buttons, BorderLayout.SOUTH);
		// The download button starts disabled and stays so until a caller enables it through
		// setDownloadButtonEnabled().
		downloadButton.setEnabled(false);
	}

	public void clear() {
		model.clear();
		// Clearing moduleId also makes answers that are still pending for the previous module get
		// ignored.
		moduleId = null;
	}

	/**
	 * Asks for the files of every output (for a data sink: every parameter) of the instance.
	 */
	public void populateOutputFiles(Module module, int instance, String iteration) {
		clear();
		// With no session the instance has not run, so nothing is asked for and the list stays
		// empty.
		if (module == null || workflow.getSessionId() == null) {
			return;
		}
		this.moduleId = module.getID();
		this.instance = instance;
		// The requester code tells the answer which kind of window asked, because the data sink
		// outputs dialog and the ordinary output panel both use this class.
		int requester = owner instanceof DataSinkOutputsDialog ? OutputFilesQueryMessage.REQUESTER_DATA_SINK_OUTPUT_PANEL
				: OutputFilesQueryMessage.REQUESTER_OUTPUT_PANEL;
		// A data sink has no outputs, so its parameters are queried instead.
		List<Parameter> params = module.getOutputs().isEmpty() ? module.getParameters() : module.getOutputs();
		for (Parameter p : params) {
			// The iteration is added to the request only when one is given, to ask for the files
			// of that iteration.
			EntityRequest eReq = iteration == null
					? new EntityRequest(workflow.getSessionId(), module.getID(), module.getType(), instance)
					: new EntityRequest(workflow.getSessionId(), module.getID(), module.getType(), instance, iteration);
			GUIManager.getGUIManager().queryParameterFiles(eReq, p.getID(), requester);
		}
	}

	public void setDownloadButtonEnabled(boolean enabled) {
		downloadButton.setEnabled(enabled);
	}

	/**
	 * Adds the files of one output, when they belong to the instance shown.
	 */
	public void setOutputFiles(String moduleId, int instance, String paramId, List<URL> outputs) {
		// Answers for another module or instance, or any answer after clear(), are dropped. A null
		// file list adds nothing.
		if (moduleId == null || !moduleId.equals(this.moduleId) || instance != this.instance || outputs == null) {
			return;
		}
		for (URL u : outputs) {
			// Each output answers on its own, so files are appended in the order the answers
			// arrive.
			model.addElement(u);
		}
	}

	private void download() {
		List<URL> selected = list.getSelectedValuesList();
		if (selected.isEmpty()) {
			return;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File dir = chooser.getSelectedFile();
		// as in view(): the files of a server run are fetched from its server, those of a local run copied
		PLConnection c = GUIManager.serverConnection(workflow);
		for (URL u : selected) {
			// Each file keeps its own name in the chosen folder: "/runs/x/out.nii" saved to
			// "/home/u/dl" becomes "/home/u/dl/out.nii".
			String local = new File(dir, new File(u.getPath()).getName()).getPath();
			if (c == null) {
				// A local run's files are copied straight away, and the result goes through the
				// same listener methods a server download calls.
				if (FileCopier.copy(u.getPath(), local)) {
					downloadComplete(local);
				} else {
					downloadError(local, "unable to copy " + u.getPath());
				}
				continue;
			}
			// Server downloads report later through downloadComplete() or downloadError(); local
			// is not added to toView, so completion only updates the status bar.
			DownloadManager.getDownloadManager(PipelineFrame.getPipelineFrame()).downloadFileSilent(c.fqdn, c.port,
					u.getPath(), local, this);
		}
	}

	/**
	 * Opens the selected file in the text viewer; a file of a server run is downloaded to the
	 * temporary folder first.
	 */
	private void view() {
		URL u = list.getSelectedValue();
		if (u == null) {
			return;
		}
		PLConnection c = GUIManager.serverConnection(workflow);
		if (c == null) {
			// A local run's file is opened where it lies, with no copy made.
			new TextViewDialog(u.getPath(), PipelineFrame.getPipelineFrame());
			return;
		}
		String temp = Preferences.getPreferences().getPref(PreferencesConstants.KEY_TempFileLocation);
		// Each view gets its own "view-<millis>" folder under the temporary location, so viewing
		// two files with the same name keeps both.
		String local = new File(new File(temp, "view-" + System.currentTimeMillis()), new File(u.getPath()).getName())
				.getPath();
		// Recorded before the download starts, so downloadComplete() finds the path when the file
		// arrives.
		toView.add(local);
		DownloadManager.getDownloadManager(PipelineFrame.getPipelineFrame()).downloadFileSilent(c.fqdn, c.port,
				u.getPath(), local, this);
	}

	@Override
	public void downloadComplete(String localPath) {
		// remove() both tests and forgets the path, so a view download opens the viewer once and
		// never updates the status bar.
		if (toView.remove(localPath)) {
			new TextViewDialog(localPath, PipelineFrame.getPipelineFrame());
			return;
		}
		PipelineFrame f = PipelineFrame.getPipelineFrame();
		// The status bar is updated only when the main window exists.
		if (f != null) {
			f.getControlBar().setStatusLabelText("Downloaded " + localPath);
		}
	}

	@Override
	public void downloadError(String localPath, String message) {
		JOptionPane.showMessageDialog(this, "Could not download " + localPath + ": " + message,
				"Download", JOptionPane.ERROR_MESSAGE);
	}
}
