/*
 * Builds a checkbox list of file types for one parameter and writes every tick straight back to
 * that parameter. setSelectedParameter gathers the candidate types into offered and calls
 * rebuildBoxes, which makes one box per offered type. Each box's listener calls setAccepted, which
 * replaces the parameter's type list. addTypeAction adds a user-entered type to offered, accepts
 * it and rebuilds.
 */
package ui.gui.panels;

import data.Filetype;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import ui.gui.ComponentFactory;

/**
 * Tick boxes for the file types a File parameter accepts. The boxes offer the types of every
 * parameter of the parameter's module plus the generic "File" type; "Add type..." asks for a new
 * extension. Ticking and unticking edits the selected parameter's file types at once.
 */
public class AcceptableFileTypesPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JDialog ownerDialog;
	private final JPanel boxesPanel;
	private final JButton addTypeButton;
	private ConcreteParameter parameter;
	/**
	 * Insertion order fixes the order of the boxes; a type offered by several parameters gets one
	 * box.
	 */
	private final Set<Filetype> offered = new LinkedHashSet<Filetype>();

	public AcceptableFileTypesPanel(JDialog owner) {
		this.ownerDialog = owner;
		setLayout(new BorderLayout());
		boxesPanel = new JPanel();
		boxesPanel.setLayout(new BoxLayout(boxesPanel, BoxLayout.Y_AXIS));
		add(boxesPanel, BorderLayout.CENTER);
		addTypeButton = ComponentFactory.button("Add type...");
		addTypeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addTypeAction();
			}
		});
		JPanel south = new JPanel(new BorderLayout());
		south.add(addTypeButton, BorderLayout.WEST);
		add(south, BorderLayout.SOUTH);
		// Stays disabled until a parameter is selected; rebuildBoxes switches it on and off.
		addTypeButton.setEnabled(false);
	}

	/**
	 * Shows the types of the given parameter; null empties the panel.
	 */
	public void setSelectedParameter(ConcreteParameter cp) {
		this.parameter = cp;
		offered.clear();
		if (cp != null) {
			offered.add(Filetype.FILE);
			if (cp.getModule() != null) {
				for (Parameter p : cp.getModule().getParameters()) {
					if (p.getFileTypes() != null) {
						offered.addAll(p.getFileTypes());
					}
				}
			}
			// The parameter's own types come last, so a type only it accepts, such as one added
			// with Add type..., is offered again when it is reselected.
			offered.addAll(cp.getFileTypes());
		}
		rebuildBoxes();
	}

	private void rebuildBoxes() {
		boxesPanel.removeAll();
		addTypeButton.setEnabled(parameter != null);
		if (parameter != null) {
			for (final Filetype ft : offered) {
				final JCheckBox box = ComponentFactory.checkbox(ft.toString());
				box.setSelected(parameter.getFileTypes().contains(ft));
				box.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setAccepted(ft, box.isSelected());
					}
				});
				boxesPanel.add(box);
			}
		}
		// Needed after removeAll and add so Swing lays out and paints the new boxes.
		revalidate();
		repaint();
	}

	private void setAccepted(Filetype ft, boolean accepted) {
		if (parameter == null) {
			return;
		}
		// Works on a copy and passes a whole new list to setFileTypes: ticking adds a clone of the
		// type only if absent, and unticking removes it.
		List<Filetype> types = new ArrayList<Filetype>(parameter.getFileTypes());
		if (accepted) {
			if (!types.contains(ft)) {
				types.add(ft.clone());
			}
		} else {
			types.remove(ft);
		}
		parameter.setFileTypes(types);
	}

	private void addTypeAction() {
		String ext = JOptionPane.showInputDialog(ownerDialog, "Extension of the new file type (for example nii.gz):",
			"Add file type", JOptionPane.PLAIN_MESSAGE);
		if (ext == null) {
			return;
		}
		ext = ext.trim();
		// Cancel gives null and ends here; leading dots are stripped, so ".nii.gz" becomes
		// "nii.gz" and ".." becomes empty and is dropped.
		while (ext.startsWith(".")) {
			ext = ext.substring(1);
		}
		if (ext.length() == 0) {
			return;
		}
		String desc = JOptionPane.showInputDialog(ownerDialog, "Description of ." + ext + " files:",
			"Add file type", JOptionPane.PLAIN_MESSAGE);
		if (desc == null) {
			return;
		}
		// A blank description falls back to the extension.
		Filetype ft = new Filetype(ext, desc.trim().length() == 0 ? ext : desc.trim());
		offered.add(ft);
		setAccepted(ft, true);
		rebuildBoxes();
	}
}
