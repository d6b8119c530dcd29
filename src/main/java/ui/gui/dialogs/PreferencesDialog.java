/*
 * Edits the client preferences as a table of names and values, sorted by name, in a modal dialog.
 * Only the value column can be changed. Save commits any edit still in progress, writes every row
 * back into Preferences and saves the file. Cancel closes without writing anything.
 */
package ui.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import pipeline.Preferences;

import ui.gui.ComponentFactory;

/**
 * The client preferences as a table of names and values; Save writes them to the preferences
 * file.
 */
public class PreferencesDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(PreferencesDialog.class.getName());

	private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Preference", "Value" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			// Column 0 holds the names used as keys when saving, so only the values can be
			// changed.
			return column == 1;
		}
	};

	public PreferencesDialog(JFrame owner) {
		super(owner, "Preferences", true);
		Preferences prefs = Preferences.getPreferences();
		// The TreeMap copy orders the rows by name. The table is filled once, here, so later
		// changes to Preferences are not shown.
		for (Map.Entry<String, String> e : new TreeMap<String, String>(prefs.getPrefs()).entrySet()) {
			model.addRow(new Object[] { e.getKey(), e.getValue() });
		}
		final JTable table = new JTable(model);
		JButton save = ComponentFactory.button("Save");
		JButton cancel = ComponentFactory.button("Cancel");
		save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A cell still being edited has not reached the model yet; stopping the edit first
				// keeps save from missing the value.
				if (table.isEditing()) {
					table.getCellEditor().stopCellEditing();
				}
				save();
			}
		});
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The edits live only in the table model, so disposing drops them.
				dispose();
			}
		});
		JButton usageStats = ComponentFactory.button("Usage statistics...");
		usageStats.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new SendingUsageStatsServersDialog(PreferencesDialog.this).setVisible(true);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(usageStats);
		buttons.add(cancel);
		buttons.add(save);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(new Dimension(560, 420));
		setLocationRelativeTo(owner);
	}

	private void save() {
		Preferences prefs = Preferences.getPreferences();
		for (int r = 0; r < model.getRowCount(); r++) {
			Object value = model.getValueAt(r, 1);
			// Every row is written back, changed or not, and a null value becomes "".
			prefs.setPref((String) model.getValueAt(r, 0), value == null ? "" : value.toString());
		}
		try {
			prefs.savePreferences();
			// The dialog closes only after a successful save. On failure it stays open, although
			// the values are already set in Preferences.
			dispose();
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Could not save the preferences", ex);
			JOptionPane.showMessageDialog(this, "Could not save the preferences: " + ex.getMessage(), "Preferences",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
