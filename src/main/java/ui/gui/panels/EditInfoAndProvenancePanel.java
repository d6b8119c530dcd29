/*
 * Hosts two editors for one module in a tabbed pane, a "Module" tab and a "Provenance" tab, both
 * built with the same owner dialog, module and SpringLayout instance as this panel. The OK flow
 * goes to the tabs in the order they were added. The panel reports ready only when every tab does,
 * and it applies changes only after all tabs pass that check. Cancelling does nothing here.
 */
package ui.gui.panels;

import data.module.Module;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SpringLayout;

import ui.gui.ModuleEditor;

/**
 * Edit Info panel with module and provenance tabs
 * 
 */
public class EditInfoAndProvenancePanel extends JPanel implements ModuleEditor {

	/**
	 * @param owner Dialog that owns this panel
	 * @param module Module that is being edited
	 * @param layout Spring layout to use
	 */
	public EditInfoAndProvenancePanel(JDialog owner, Module module, SpringLayout layout) {
		this.owner = owner;
		this.layout = layout;
		this.module = module;
		// Must exist before initComponents, which registers the tabs in this list.
		editingPanels = new LinkedList<>();
		
		initComponents();
		initLayout();
		initListeners();
	}

	private void initComponents() {
		tabbedPane = new JTabbedPane();
		
		EditInfoModulePanel emp = new EditInfoModulePanel(owner, module, layout);
		tabbedPane.addTab("Module", null, emp);
		
		EditInfoProvenancePanel eep = new EditInfoProvenancePanel(owner, module, layout);
		tabbedPane.addTab("Provenance", null, eep);
		
		editingPanels.add(emp);
		editingPanels.add(eep);

		tabbedPane.validate();
	}

	private void initLayout() {
		setLayout(layout);
		add(tabbedPane);
		
		// Tying the pane's south and east edges to this panel's, and its north and west edges at
		// offset 0, makes the tabs fill the whole panel.
		layout.getConstraints(tabbedPane).setConstraint(south, layout.getConstraint(south, this));
		layout.getConstraints(tabbedPane).setConstraint(east, layout.getConstraint(east, this));
		layout.putConstraint(west, tabbedPane, 0, west, this);
		layout.putConstraint(north, tabbedPane, 0, north, this);
		
		validate();
	}

	private void initListeners() {
	}

	@Override
	public boolean preOkEditAction() {
		for (ModuleEditor me : editingPanels)
			if (!me.preOkEditAction())
				return false;
		return true;
	}

	@Override
	public void okEditAction() {
		// Checks every tab again, so a failing tab stops the whole apply before any tab has
		// written its changes.
		for (ModuleEditor me : editingPanels)
			if (!me.preOkEditAction())
				return;
		for (ModuleEditor me : editingPanels)
			me.okEditAction();
	}

	@Override
	public void cancelEditAction() {
		// do nothing
	}

	@Override
	public void tabActivated() {
		getRootPane().getGlassPane().setVisible(false);
	}

	private final int dist = 5;
	private int vDist = 8;
	private int lvDist = 10;

	private final int panelMargin = 15;
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;

	private List<ModuleEditor> editingPanels;

	private Module module;

	private JDialog owner;
	private SpringLayout layout;

	private JTabbedPane tabbedPane;

	static final long serialVersionUID = 1L;
}
