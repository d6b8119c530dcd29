/*
 * Shows a concrete parameter's description in an editable text area and, for parameters of a
 * web-service module, a tree built from the operation's output element from which the user picks
 * one branch. setParameter must run before any key or selection event reaches the listeners, since
 * both use the parameter field. The chosen branch is kept as a comma-separated path of node labels
 * in the module's output-preferences map, keyed by parameter name. populateOutputDetails rebuilds
 * the tree and reselects the stored path, and treeSelectionChanged writes a new path back. The
 * isPopulating flag shared by the two keeps a rebuild from overwriting the stored path.
 */
package ui.gui.panels;

import data.module.Module;
import data.module.WebServiceModule;
import data.parameter.ConcreteParameter;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jdom.Element;

import ui.gui.ComponentFactory;

import web.webservices.WebServiceUI;

public class ParameterWSGeneralPanel extends JPanel implements ParameterPanel {
	private SpringLayout layout;

	public ParameterWSGeneralPanel(JDialog ownerDialog) {
		this.ownerDialog = ownerDialog;
		initComponents();
		initLayout();
		initListeners();
		setVisible(true);
	}

	/**
	 * The description is shown for every module, but the interface, operation, module and map
	 * fields are only replaced for web-service modules; for any other module they keep what an
	 * earlier call left and the tree is not touched. When the module has no web service, nothing
	 * beyond the description changes.
	 */
	public void setParameter(ConcreteParameter cp, String interfaceName, String operationName) {
		this.parameter = cp;
		descriptionTextArea.setText(cp.getDescription());
		Module module = cp.getModule();
		if (!(module instanceof WebServiceModule))
			return;
		this.interfaceName = interfaceName;
		this.operationName = operationName;

		wsModule = (WebServiceModule) module;
		outputPreferencesMap = wsModule.getOutputPreferencesMap();
		webService = (WebServiceUI) wsModule.getWebService();

		if (webService != null) {
			// The WSDL is loaded off the calling thread, and the tree is then filled on the event
			// thread. The tree stays disabled, showing "Loading...", until populateOutputDetails
			// finishes.
			if (!webService.isInitialized()) {
				Thread t = new Thread() {
					@Override
					public void run() {
						if (webService.init()) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									populateOutputDetails();
								}
							});
						} else {
							// On a failed load the dialog is shown from this loader thread and
							// populateOutputDetails is never called, so the tree stays disabled
							// under "Loading...".
							JOptionPane.showMessageDialog(ownerDialog, "Something went wrong while trying to access the WSDL document.\nPlease check your internet connection and make sure the web service is running.\nWSDL Location: " + webService.getWsdlLocation(), "Failed to connect", JOptionPane.ERROR_MESSAGE);
						}
					}
				};
				t.start();
			} else {
				populateOutputDetails();
			}
		}
	}

	/**
	 * Runs on the event thread, from setParameter or after the WSDL loader thread. The
	 * isPopulating flag keeps the selection listener from storing a path while the tree is rebuilt.
	 */
	private void populateOutputDetails() {
		// A call made while a rebuild is already under way returns at once.
		if (isPopulating)
			return;

		isPopulating = true;
		try {
			// The same root node is reused, relabelled from "Loading..." to "Root", so every
			// stored path starts with the token "Root".
			treeRoot.removeAllChildren();
			treeRoot.setUserObject("Root");

			String outputName = parameter.getName();
			Element e = webService.getOutputs(interfaceName, operationName);

			DefaultMutableTreeNode top = treeRoot;
			// A node's label is the element's type attribute if present, else its element name;
			// for example <out type="Result"> becomes "Result".
			String rootName = e.getAttributeValue("type");
			if (rootName == null)
				rootName = e.getName();

			// With an empty label the output element's children are not added and the tree shows
			// only the root.
			if (rootName != null && rootName.length() != 0) {
				top = new DefaultMutableTreeNode(rootName);
				addTreeChildren(e, top);
				treeRoot.add(top);
			}
			treeModel.setRoot(treeRoot);

			// Restores the saved branch. For "Root,Result,item" the tokens are Root, Result and
			// item; index starts at 1 because token 0 matches treeRoot itself. Each match appends
			// the node, descends into it and resets i to -1 so the scan restarts at the new
			// parent's first child. If a token is not found the loop ends and the deepest matched
			// node is selected, so a path that no longer fits the WSDL falls back to its longest
			// matching prefix. Among siblings with equal labels the first wins.
			String currentPath = outputPreferencesMap.get(outputName);
			if (currentPath != null) {
				String[] pathTokens = currentPath.split(",");

				int index = 1;
				DefaultMutableTreeNode child;
				List<DefaultMutableTreeNode> nodes = new LinkedList<DefaultMutableTreeNode>();
				nodes.add(treeRoot);

				DefaultMutableTreeNode parent = treeRoot;
				if (index < pathTokens.length) {
					for (int i = 0; i < parent.getChildCount(); i++) {
						child = (DefaultMutableTreeNode) parent.getChildAt(i);
						if (child.getUserObject().equals(pathTokens[index])) {
							nodes.add(child);
							index++;
							i = -1;
							parent = child;
							if (index == pathTokens.length)
								break;
						}
					}
				}
				// This selection happens while isPopulating is true, so the listener ignores it
				// and the stored string is left as it was even if only a prefix matched.
				TreePath fullPath = new TreePath(nodes.toArray());
				tree.expandPath(fullPath);
				tree.setSelectionPath(fullPath);
			} else {
				// With no saved path only the first row is expanded and nothing is selected.
				tree.expandRow(0);
			}
		} finally {
			// Done in finally so the tree is enabled and the guard cleared even if getOutputs or
			// the lookup throws.
			tree.setEnabled(true);
			isPopulating = false;
		}
	}

	/**
	 * Copies the element's children depth first in document order, labelling each with the same
	 * type-then-name rule; recursion depth equals the XML nesting depth.
	 */
	private void addTreeChildren(Element e, DefaultMutableTreeNode node) {
		List<Element> children = e.getChildren();
		for (Element child : children) {
			DefaultMutableTreeNode childNode = null;

			String name = child.getAttributeValue("type");
			if (name == null)
				name = child.getName();

			childNode = new DefaultMutableTreeNode(name);
			addTreeChildren(child, childNode);
			node.add(childNode);
		}
	}

	private void initComponents() {
		descriptionLabel = ComponentFactory.label("Description of the parameter");

		descriptionTextArea = ComponentFactory.textarea();
		descriptionTextArea.setLineWrap(true);
		descriptionTextArea.setWrapStyleWord(true);
		descriptionScrollPane = new JScrollPane(descriptionTextArea);
		descriptionScrollPane.setPreferredSize(new Dimension(100, 50));
		descriptionScrollPane.setMaximumSize(descriptionScrollPane.getPreferredSize());

		descriptionSeparator = new JSeparator(JSeparator.HORIZONTAL);


		treeLabel = ComponentFactory.label("Select output branch (If nothing is selected, output will be empty)");
		treeSeparator = new JSeparator(JSeparator.HORIZONTAL);

		// Placeholder root, disabled until populateOutputDetails relabels it and enables the tree.
		treeRoot = new DefaultMutableTreeNode("Loading...");
		treeModel = new DefaultTreeModel(treeRoot);
		tree = new JTree(treeModel);
		tree.setEnabled(false);

		treeScrollPane = new JScrollPane(tree);
	}

	private void initLayout() {
		add(descriptionLabel);
		add(descriptionSeparator);
		add(descriptionScrollPane);
		add(treeLabel);
		add(treeSeparator);
		add(treeScrollPane);

		updateLayout();
	}

	/**
	 * Builds a new SpringLayout on each call. The separators and scroll panes stretch to
	 * panelMargin pixels from the right edge, the tree pane fills down to vDist pixels from the
	 * bottom, and each separator sits 2 pixels below its label's top.
	 */
	private void updateLayout() {
		layout = new SpringLayout();
		setLayout(layout);

		layout.putConstraint(west, descriptionLabel, dist - 3, west, this);
		layout.putConstraint(north, descriptionLabel, dist, north, this);

		layout.getConstraints(descriptionSeparator).setConstraint(east, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, this)));
		layout.putConstraint(west, descriptionSeparator, dist, east, descriptionLabel);
		layout.putConstraint(north, descriptionSeparator, 2, north, descriptionLabel);

		layout.getConstraints(descriptionScrollPane).setConstraint(east, layout.getConstraint(east, descriptionSeparator));
		layout.putConstraint(west, descriptionScrollPane, 2 * dist, west, descriptionLabel);
		layout.putConstraint(north, descriptionScrollPane, dist, south, descriptionLabel);


		layout.putConstraint(west, treeLabel, 0, west, descriptionLabel);
		layout.putConstraint(north, treeLabel, 2 * dist, south, descriptionScrollPane);

		layout.getConstraints(treeSeparator).setConstraint(east, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, this)));
		layout.putConstraint(west, treeSeparator, dist, east, treeLabel);
		layout.putConstraint(north, treeSeparator, 2, north, treeLabel);

		layout.getConstraints(treeScrollPane).setConstraint(east, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, this)));
		layout.getConstraints(treeScrollPane).setConstraint(south, Spring.sum(Spring.constant(-vDist), layout.getConstraint(south, this)));
		layout.putConstraint(west, treeScrollPane, 0, west, descriptionScrollPane);
		layout.putConstraint(north, treeScrollPane, dist, south, treeLabel);

		validate();
		repaint();

	}

	private void initListeners() {
		// The parameter's description is updated on every key release, so it always matches the
		// text area.
		descriptionTextArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				parameter.setDescription(descriptionTextArea.getText());
			}
		});

		tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent tse) {
				treeSelectionChanged();
			}
		});
	}

	/**
	 * Moves the saved branch to the new name so the selection survives a rename; when the old name
	 * had no entry nothing is stored.
	 */
	public void parameterRenamed(String oldname, String newname) {
		String path = outputPreferencesMap.remove(oldname);
		if (path != null)
			outputPreferencesMap.put(newname, path);
	}

	private void treeSelectionChanged() {
		if (isPopulating)
			return;

		String outputName = parameter.getName();
		TreePath selectionPath = tree.getSelectionPath();
		// An empty selection removes the entry, which the tree label describes as giving empty
		// output.
		if (selectionPath == null) {
			outputPreferencesMap.remove(outputName);
			return;
		}
		// TreePath.toString gives "[Root, Result, item]"; the brackets are cut off and all
		// whitespace removed, leaving "Root,Result,item", the form populateOutputDetails splits on
		// commas.
		String path = selectionPath.toString();
		if (path.startsWith("[") && path.endsWith("]"))
			path = path.substring(path.indexOf("[") + 1, path.indexOf("]"));
		path = path.replaceAll("\\s", "");
		outputPreferencesMap.put(outputName, path);
	}

	@Override
	public void parameterTableRowChanged(ConcreteParameter cp) {

	}

	/**
	 * Pixel gaps used by updateLayout: dist between components, vDist above the bottom edge,
	 * panelMargin from the right edge.
	 */
	final private int dist = 5;
	final private int vDist = 8;
	private final int panelMargin = 20;
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;

	private JLabel descriptionLabel;
	private JTextArea descriptionTextArea;
	private JScrollPane descriptionScrollPane;
	private JSeparator descriptionSeparator;
	private JLabel treeLabel;
	private JSeparator treeSeparator;
	private DefaultMutableTreeNode treeRoot;
	private DefaultTreeModel treeModel;
	private JTree tree;
	private JScrollPane treeScrollPane;
	private JDialog ownerDialog;

	private ConcreteParameter parameter;
	private AbstractTableModel parameterTableModel;
	/**
	 * Parameter name to comma-separated label path, obtained from the web-service module and
	 * edited in place by this panel.
	 */
	private Map<String, String> outputPreferencesMap;
	private WebServiceUI webService;
	private String interfaceName;
	private String operationName;
	private WebServiceModule wsModule;
	/**
	 * True only while populateOutputDetails runs; makes treeSelectionChanged ignore the selections
	 * it makes.
	 */
	private boolean isPopulating;

	static final long serialVersionUID = 1L;

}
