/*
 * Copies the module's fields into text components and its citations into a separate list of
 * clones, and writes them back only in okEditAction, after preOkEditAction has refused an empty
 * name. The citations dialog receives this panel and the clone list, edits the list directly, and
 * calls populateCitations so the read-only JList shows the new texts. Null name, package, version
 * and description are shown as empty fields. The executable field exists only for a
 * ConcreteModule, so a null locationField is what marks every other kind of module.
 */
package ui.gui.panels;

import data.Citation;
import data.module.ConcreteModule;
import data.module.Module;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.dialogs.CitationsDialog;

/**
 * The general information of a module: name, package, version, description and citations. The
 * citations are edited on a copy, in their own dialog, and stored with the rest on OK.
 */
public class EditInfoModulePanel extends JPanel implements ModuleEditor {

	static final long serialVersionUID = 1L;

	private final JDialog owner;
	private final Module module;
	private final JTextField nameField;
	private final JTextField packageField;
	private final JTextField versionField;
	/** The executable of an executable module (a path or pipeline:// URL), else null. */
	private final JTextField locationField;
	private final JTextArea descriptionArea;
	/**
	 * Clones, so editing citations in the dialog never touches the module's own Citation objects
	 * before OK; okEditAction then puts these clones into the module.
	 */
	private final List<Citation> citations = new ArrayList<Citation>();
	/**
	 * Holds only the citation texts for display, and is rebuilt from citations by
	 * populateCitations.
	 */
	private final DefaultListModel<String> citationsModel = new DefaultListModel<String>();

	/**
	 * The layout is the one the dialog's other tabs share; this panel lays itself out on its own
	 * grid.
	 */
	public EditInfoModulePanel(JDialog owner, Module module, SpringLayout layout) {
		super(new GridBagLayout());
		this.owner = owner;
		this.module = module;
		// Null values are shown as empty text, and okEditAction stores the trimmed text, so a null
		// package or version comes back from OK as an empty string.
		nameField = ComponentFactory.textfield(module.getName() == null ? "" : module.getName());
		packageField = ComponentFactory.textfield(module.getPackage() == null ? "" : module.getPackage());
		versionField = ComponentFactory.textfield(module.getVersion() == null ? "" : module.getVersion());
		locationField = module instanceof ConcreteModule
				? ComponentFactory.textfield(((ConcreteModule) module).getLocation()) : null;
		descriptionArea = ComponentFactory.textarea(module.getDescription() == null ? "" : module.getDescription());
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		for (Citation c : module.getCitations()) {
			citations.add(c.clone());
		}
		JButton editCitations = ComponentFactory.button("Edit Citations...");
		editCitations.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog gets this panel so it can call populateCitations after it changes the
				// shared citations list.
				new CitationsDialog(EditInfoModulePanel.this.owner, EditInfoModulePanel.this, citations);
			}
		});
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 6, 4, 6);
		c.anchor = GridBagConstraints.NORTHWEST;
		row(c, 0, "Name:", nameField, false);
		row(c, 1, "Package:", packageField, false);
		row(c, 2, "Version:", versionField, false);
		// The Executable row goes to grid row 6, after the Edit Citations button at row 5, so it
		// shows at the bottom of the panel.
		if (locationField != null) {
			row(c, 6, "Executable:", locationField, false);
		}
		JScrollPane descScroll = new JScrollPane(descriptionArea);
		descScroll.setPreferredSize(new Dimension(320, 100));
		row(c, 3, "Description:", descScroll, true);
		JScrollPane citScroll = new JScrollPane(new JList<String>(citationsModel));
		citScroll.setPreferredSize(new Dimension(320, 70));
		row(c, 4, "Citations:", citScroll, true);
		// The button sits under the citation list in column 1 at its natural size, since fill and
		// weighty are reset from the preceding grow row.
		c.gridy = 5;
		c.gridx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		add(editCitations, c);
		populateCitations();
	}

	/**
	 * Adds a label in column 0 and the field in column 1 of grid row y. Only column 1 takes extra
	 * width; grow also gives it extra height and fills both ways, which the description and
	 * citation lists use. The shared constraints are reset on each call because GridBagLayout
	 * copies them when a component is added and they are then reused for the next row.
	 */
	private void row(GridBagConstraints c, int y, String label, JComponent field, boolean grow) {
		c.gridy = y;
		c.gridx = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		add(ComponentFactory.label(label), c);
		c.gridx = 1;
		c.weightx = 1;
		c.weighty = grow ? 1 : 0;
		c.fill = grow ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		add(field, c);
	}

	/**
	 * Shows the citations list again (after the citations dialog changed it).
	 */
	public void populateCitations() {
		citationsModel.clear();
		for (Citation c : citations) {
			citationsModel.addElement(c.getCitationText());
		}
	}

	@Override
	public boolean preOkEditAction() {
		// Only the name is required, and whitespace-only text counts as empty; returning false
		// reports that OK must not go ahead.
		if (nameField.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, "The name must not be empty.", "Module", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	@Override
	public void okEditAction() {
		module.setName(nameField.getText().trim());
		module.setPackage(packageField.getText().trim());
		module.setVersion(versionField.getText().trim());
		// The description is stored untrimmed, unlike the single-line fields.
		module.setDescription(descriptionArea.getText());
		if (locationField != null) {
			((ConcreteModule) module).setLocation(locationField.getText().trim());
		}
		// Empties the module's own list and refills it, so citations deleted in the dialog are
		// dropped and the module gets the clones in their edited order.
		module.getCitations().clear();
		module.getCitations().addAll(citations);
	}

	@Override
	public void cancelEditAction() {
	}

	@Override
	public void tabActivated() {
	}
}
