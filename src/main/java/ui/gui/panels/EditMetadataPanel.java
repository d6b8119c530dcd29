/*
 * Lists one row per data value of the module, paired with the metadata file recorded for it. Edits
 * are kept in metadataFiles, a map from sample value to file location, until okEditAction copies
 * the map into the module's StudyProperties. The table is read-only: changes come only from the
 * buttons or a double click, and both buttons are enabled only while a row is selected.
 * SpecifySampleMetadataDialog reports its choice back through changeSampleMetadata, which updates
 * the selected row and the map together.
 */
package ui.gui.panels;

import data.URL;
import data.Variable;
import data.module.DataModule;
import data.module.StudyProperties;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.dialogs.SpecifySampleMetadataDialog;

/**
 * The sample metadata of a data module: for each data value (sample) the metadata .xml file
 * that describes it. "Specify..." chooses the file of the selected sample, locally or on a
 * server; "Clear" removes it. OK stores the pairs in the module's study properties.
 */
public class EditMetadataPanel extends JPanel implements ModuleEditor {

	private static final long serialVersionUID = 1L;

	private final JDialog ownerDialog;
	private final DataModule module;
	/**
	 * Seeded with every entry of the module's study properties, including entries for values not
	 * in the table, and all of them are stored back on OK. It is keyed by the raw value, so two
	 * rows with the same value share one entry.
	 */
	private final Map<String, String> metadataFiles = new LinkedHashMap<String, String>();
	private final DefaultTableModel tableModel = new DefaultTableModel(new Object[] { "Sample", "Metadata file" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final JTable table = new JTable(tableModel);
	private final JButton specifyButton = ComponentFactory.button("Specify...");
	private final JButton clearButton = ComponentFactory.button("Clear");

	public EditMetadataPanel(JDialog owner, DataModule m) {
		super(new BorderLayout(5, 5));
		this.ownerDialog = owner;
		this.module = m;
		if (m.getStudyProperties() != null) {
			metadataFiles.putAll(m.getStudyProperties().getMetadataFiles());
		}
		for (Variable v : m.getValues()) {
			String value = v.getRawValue();
			// A value with no recorded file shows an empty cell; the empty string is what marks
			// 'no file' in the second column.
			tableModel.addRow(new Object[] { value, metadataFiles.containsKey(value) ? metadataFiles.get(value) : "" });
		}
		// Single selection, because every action works on the one row that getSelectedRow returns.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(clearButton);
		buttons.add(specifyButton);
		add(buttons, BorderLayout.SOUTH);
		specifyButton.setEnabled(false);
		clearButton.setEnabled(false);

		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				boolean selected = table.getSelectedRow() != -1;
				specifyButton.setEnabled(selected);
				clearButton.setEnabled(selected);
			}
		});
		specifyButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				specifyAction();
			}
		});
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setSelectedMetadata(null);
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && table.getSelectedRow() != -1) {
					specifyAction();
				}
			}
		});
	}

	private void specifyAction() {
		int row = table.getSelectedRow();
		if (row == -1) {
			return;
		}
		String current = (String) tableModel.getValueAt(row, 1);
		// An empty cell passes null, meaning there is no current file; otherwise the stored text
		// is turned back into a URL for the dialog to start from.
		new SpecifySampleMetadataDialog(ownerDialog, current.length() == 0 ? null : URL.makeURL(current), this);
	}

	/**
	 * The metadata file chosen for the selected sample; null (nothing chosen) keeps the old one.
	 */
	public void changeSampleMetadata(URL url) {
		if (url != null) {
			setSelectedMetadata(url.toString());
		}
	}

	/**
	 * A null location clears the selected sample's entry and any other text sets it. The map and
	 * the visible cell are updated together so they never disagree. With nothing selected, nothing
	 * changes.
	 */
	private void setSelectedMetadata(String location) {
		int row = table.getSelectedRow();
		if (row == -1) {
			return;
		}
		String sample = (String) tableModel.getValueAt(row, 0);
		if (location == null) {
			metadataFiles.remove(sample);
		} else {
			metadataFiles.put(sample, location);
		}
		tableModel.setValueAt(location == null ? "" : location, row, 1);
	}

	@Override
	public boolean preOkEditAction() {
		return true;
	}

	@Override
	public void okEditAction() {
		StudyProperties sp = module.getStudyProperties();
		// A module without study properties gets a new one only if there is something to store, so
		// confirming with no files leaves it without one.
		if (sp == null) {
			if (metadataFiles.isEmpty()) {
				return;
			}
			sp = new StudyProperties();
			module.setStudyProperties(sp);
		}
		// Replaces the stored map as a whole, so cleared samples lose their entry.
		sp.getMetadataFiles().clear();
		sp.getMetadataFiles().putAll(metadataFiles);
	}

	@Override
	public void cancelEditAction() {
	}

	@Override
	public void tabActivated() {
	}
}
