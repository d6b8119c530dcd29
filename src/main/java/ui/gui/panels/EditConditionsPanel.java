/*
 * Edits a conditional module's condition text alongside a table of its inputs, and on OK writes
 * the text and the table's input order back to the module. The table starts from the module's
 * inputs and is rebuilt from the Parameters tab whenever this tab is shown. updateSuggestions
 * reads the table to find the input named before a dot and shows a popup of its functions.
 * preOkEditAction rejects text the Parser cannot read as a condition, and okEditAction stores the
 * text and reassigns order values.
 */
package ui.gui.panels;

import data.module.ConditionalModule;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import common.conditions.FileFunction;
import common.conditions.MetadataFunction;
import common.conditions.PPLFunction;
import common.conditions.StringFunction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import programming.Parser;
import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.Suggestion;
import ui.gui.dialogs.EditModuleDialog;
import ui.gui.listeners.ModuleParamTableListener;
import ui.gui.table.ConditionalParameterTableModel;
import util.ModuleUtils;

/**
 * The condition of a conditional module: the condition text, and the input parameters it can
 * name. A double-click on a parameter puts its name into the text at the caret; typing a dot after
 * an input's name lists the functions it offers over the text (the dialog's glass pane). Dragging rows
 * reorders the inputs, which decides which input feeds which output. OK checks that the text
 * parses as a condition and stores it.
 */
public class EditConditionsPanel extends JPanel implements ModuleEditor {

	private static final long serialVersionUID = 1L;

	private final JDialog ownerDialog;
	private final ConditionalModule module;
	/**
	 * Columns: 0 name, 1 ID, 2 required, 3 the working parameter, 4 the module's original;
	 * updateSuggestions reads 0 and 3, okEditAction reads 4, and tabActivated matches on 1.
	 */
	private final ConditionalParameterTableModel tableModel = new ConditionalParameterTableModel();
	private final JTable table = new JTable(tableModel);
	private final JTextPane conditionTextArea;
	/**
	 * Null until the first popup; each popup is a new glass pane that replaces this one.
	 */
	private SuggestionGlassPane suggestions;

	public EditConditionsPanel(JDialog owner, ConditionalModule m) {
		this.ownerDialog = owner;
		this.module = m;
		setLayout(new BorderLayout(5, 5));

		conditionTextArea = new JTextPane();
		conditionTextArea.setFont(ComponentFactory.textarea().getFont());
		conditionTextArea.setText(m.getSourceCode() == null ? "" : m.getSourceCode());
		conditionTextArea.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// While no popup is shown, every key goes to the text as usual.
				if (suggestions == null || !suggestions.isVisible()) {
					return;
				}
				if (e.getKeyCode() == KeyEvent.VK_DOWN) {
					suggestions.down();
				} else if (e.getKeyCode() == KeyEvent.VK_UP) {
					suggestions.up();
				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					suggestions.select();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					suggestions.setVisible(false);
				} else {
					return;
				}
				// Consuming the handled keys keeps Enter from inserting a line break and the
				// arrows from moving the caret.
				e.consume();
			}

			@Override
			public void keyTyped(KeyEvent e) {
				// Escape and Enter are left out because keyPressed already handles them for the
				// popup.
				if (e.getKeyChar() != KeyEvent.VK_ESCAPE && e.getKeyChar() != '\n') {
					// The typed character is in the text only after the listeners have run.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							updateSuggestions();
						}
					});
				}
			}
		});
		conditionTextArea.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Hides the popup once the text loses focus, for example on a click into the
				// table.
				if (suggestions != null) {
					suggestions.setVisible(false);
				}
			}
		});
		JScrollPane textPane = new JScrollPane(conditionTextArea);
		textPane.setBorder(BorderFactory.createTitledBorder("Condition"));
		textPane.setPreferredSize(new Dimension(300, 100));

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane tablePane = new JScrollPane(table);
		tablePane.setBorder(BorderFactory.createTitledBorder("Inputs"));
		tablePane.setPreferredSize(new Dimension(300, 120));

		JLabel help = ComponentFactory.label("<html>Example: <code>input.exists() &amp;&amp; input.collectionSize() &gt; 1</code>."
			+ " Double-click an input to insert its name.</html>");
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, textPane, tablePane);
		split.setResizeWeight(0.5);
		add(split, BorderLayout.CENTER);
		add(help, BorderLayout.SOUTH);

		List<Parameter> inputs = m.getInputs();
		// Rows start in Parameter's natural order; only concrete parameters get a row, each
		// holding a clone to work on and the original.
		Collections.sort(inputs);
		for (Parameter p : inputs) {
			if (p instanceof ConcreteParameter) {
				ConcreteParameter cp = (ConcreteParameter) p;
				tableModel.addRow(new Object[] { cp.getName(), cp.getID(), cp.isRequired(),
					ModuleUtils.cloneConcreteParameter(cp), cp });
			}
		}

		// The same listener takes both click and drag events from the table.
		ModuleParamTableListener listener = new ModuleParamTableListener(table, tableModel, this);
		table.addMouseListener(listener);
		table.addMouseMotionListener(listener);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				// rowAtPoint gives -1 for a click below the last row; the name replaces any
				// selected text or goes in at the caret.
				if (e.getClickCount() == 2 && row != -1) {
					conditionTextArea.replaceSelection((String) tableModel.getValueAt(row, 0));
					conditionTextArea.requestFocusInWindow();
				}
			}
		});
	}

	/**
	 * Shows the functions of the input named before the dot at the caret, those starting with what
	 * follows the dot, or hides the list when the caret is elsewhere.
	 */
	private void updateSuggestions() {
		if (suggestions != null) {
			suggestions.setVisible(false);
		}
		// The root is null while the text pane is in no window, and then no popup is shown.
		JRootPane root = SwingUtilities.getRootPane(conditionTextArea);
		int caret = conditionTextArea.getCaretPosition();
		String text;
		Rectangle at;
		try {
			// Only the text up to the caret matters, and the caret's rectangle places the popup.
			text = conditionTextArea.getDocument().getText(0, caret);
			at = conditionTextArea.modelToView2D(caret).getBounds();
		} catch (BadLocationException e) {
			return;
		}
		int start = caret;
		// Walks back over letters, digits, dots and underscores: with "a && img.ex" and the caret
		// at the end, word is "img.ex", name "img" and typed "ex"; in "a.b.c" the last dot splits,
		// giving name "a.b".
		while (start > 0 && (Character.isLetterOrDigit(text.charAt(start - 1)) || "._".indexOf(text.charAt(start - 1)) >= 0)) {
			start--;
		}
		String word = text.substring(start);
		int dot = word.lastIndexOf('.');
		if (root == null || dot < 0) {
			return;
		}
		String name = word.substring(0, dot);
		String typed = word.substring(dot + 1);
		ConcreteParameter input = null;
		// Matches column 0 and takes the working copy in column 3, so the type reflects edits from
		// the Parameters tab; with two equal names the last row wins.
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			if (name.equals(tableModel.getValueAt(i, 0))) {
				input = (ConcreteParameter) tableModel.getValueAt(i, 3);
			}
		}
		if (input == null) {
			return;
		}
		String type = input.getParameterType();
		List<Suggestion> list = new ArrayList<Suggestion>();
		if (typed.length() > 0) {
			list.add(new Suggestion(SuggestionGlassPane.FILTERED_BY + typed + "...", null, true));
		}
		// The parameter type decides the extra groups; other types get only the three functions
		// every input has.
		if ("File".equals(type) || "Directory".equals(type)) {
			addFunctions(list, type + " functions", FileFunction.getSupportedFunctions(), name, typed);
			addFunctions(list, "Metadata functions", MetadataFunction.getSupportedFunctions(), name, typed);
		} else if ("String".equals(type) || "Enumerated".equals(type)) {
			addFunctions(list, type + " functions", StringFunction.getSupportedFunctions(), name, typed);
		}
		List<PPLFunction> any = new ArrayList<PPLFunction>();
		any.add(new PPLFunction("collectionSize()", false));
		any.add(new PPLFunction("instanceIndex()", false));
		any.add(new PPLFunction("randomNumber()", false));
		addFunctions(list, "Functions of every input", any, name, typed);
		// Without a filter the "every input" heading keeps the list non-empty; with one, size 1
		// means only the filter line, so nothing matched and no popup appears.
		if (list.size() == (typed.length() > 0 ? 1 : 0)) {
			return;
		}
		// Places the popup just under the caret's line, in root pane coordinates as the glass pane
		// needs.
		Point p = SwingUtilities.convertPoint(conditionTextArea, at.x, at.y + at.height, root);
		suggestions = new SuggestionGlassPane(p, conditionTextArea);
		suggestions.setSuggestions(list);
		root.setGlassPane(suggestions);
		suggestions.setVisible(true);
		suggestions.down();
	}

	/**
	 * Adds a heading and the functions that start with the typed text; with a filter the headings
	 * are left out.
	 */
	private static void addFunctions(List<Suggestion> list, String heading, List<PPLFunction> functions, String name,
			String typed) {
		// An empty filter matches every name through startsWith; boolean functions get a
		// stand-alone hint, others one such as "img.randomNumber() > 1".
		if (typed.length() == 0) {
			list.add(new Suggestion(heading, null, true));
		}
		for (PPLFunction f : functions) {
			if (f.getName().startsWith(typed)) {
				list.add(new Suggestion(f.getName(), f.isBoolean() ? "A condition on its own, true or false:\n  " + name
						+ "." + f.getName() : "A value to compare, for example:\n  " + name + "." + f.getName() + " > 1", false));
			}
		}
	}

	@Override
	public boolean preOkEditAction() {
		String text = conditionTextArea.getText().trim();
		// An empty condition is accepted without parsing and stored as empty text.
		if (text.length() == 0) {
			return true;
		}
		try {
			// Only whether parsing throws matters; the result is discarded.
			new Parser().parseCondition(text, null);
		} catch (IllegalArgumentException e) {
			JOptionPane.showMessageDialog(ownerDialog, "The condition is not valid:\n" + e.getMessage(),
				"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Stores the condition and gives the inputs the table's order, reusing the order values they
	 * held, so their places among the outputs stay the same.
	 */
	@Override
	public void okEditAction() {
		module.setSourceCode(conditionTextArea.getText().trim());
		// Rows whose original is not in the module, such as inputs new on the Parameters tab, are
		// skipped.
		List<ConcreteParameter> rows = new ArrayList<ConcreteParameter>();
		List<Integer> orders = new ArrayList<Integer>();
		List<Parameter> present = module.getParameters();
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			ConcreteParameter orig = (ConcreteParameter) tableModel.getValueAt(i, 4);
			if (present.contains(orig)) {
				rows.add(orig);
				orders.add(orig.getOrder());
			}
		}
		// The inputs' own order values are sorted and handed out in table order: rows B (order 5)
		// then A (order 2) give B 2 and A 5, while outputs' values stay untouched.
		Collections.sort(orders);
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).setOrder(orders.get(i));
		}
	}

	@Override
	public void cancelEditAction() {
	}

	/**
	 * Lists the inputs as the Parameters tab holds them now: those listed keep their places, new
	 * ones follow (a new one is its own original, which that tab's OK adds to the module).
	 */
	@Override
	public void tabActivated() {
		Map<String, ConcreteParameter> inputs = new LinkedHashMap<String, ConcreteParameter>();
		// Assumes the owner is an EditModuleDialog whose panel 1 is an EditModuleParametersPanel;
		// only inputs are kept, keyed by ID.
		for (ConcreteParameter cp : ((EditModuleParametersPanel) ((EditModuleDialog) ownerDialog).getPanel(1)).getParameters()) {
			if (cp.isInput()) {
				inputs.put(cp.getID(), cp);
			}
		}
		Map<String, Object> listed = new LinkedHashMap<String, Object>();
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			listed.put((String) tableModel.getValueAt(i, 1), tableModel.getValueAt(i, 4));
		}
		tableModel.clearAllRows();
		for (Map.Entry<String, Object> e : listed.entrySet()) {
			// remove leaves only unlisted inputs behind; a listed ID no longer on the Parameters
			// tab loses its row.
			ConcreteParameter cp = inputs.remove(e.getKey());
			if (cp != null) {
				tableModel.addRow(new Object[] { cp.getName(), cp.getID(), cp.isRequired(), cp, e.getValue() });
			}
		}
		for (ConcreteParameter cp : inputs.values()) {
			tableModel.addRow(new Object[] { cp.getName(), cp.getID(), cp.isRequired(), cp, cp });
		}
	}
}
