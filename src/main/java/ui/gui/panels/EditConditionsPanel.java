package ui.gui.panels;

import data.module.ConditionalModule;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import programming.Parser;
import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.listeners.ModuleParamTableListener;
import ui.gui.table.ConditionalParameterTableModel2;
import util.ModuleUtils;

/**
 * The condition of a conditional module: the condition text, and the input parameters it can
 * name. A double-click on a parameter puts its name into the text at the caret. Dragging rows
 * reorders the inputs, which decides which input feeds which output. OK checks that the text
 * parses as a condition and stores it.
 */
public class EditConditionsPanel extends JPanel implements ModuleEditor {

	private static final long serialVersionUID = 1L;

	private final JDialog ownerDialog;
	private final ConditionalModule module;
	private final ConditionalParameterTableModel2 tableModel = new ConditionalParameterTableModel2();
	private final JTable table = new JTable(tableModel);
	private final JTextArea conditionTextArea;

	public EditConditionsPanel(JDialog owner, ConditionalModule m) {
		this.ownerDialog = owner;
		this.module = m;
		setLayout(new BorderLayout(5, 5));

		conditionTextArea = ComponentFactory.textarea(m.getSourceCode() == null ? "" : m.getSourceCode());
		conditionTextArea.setLineWrap(true);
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
		Collections.sort(inputs);
		for (Parameter p : inputs) {
			if (p instanceof ConcreteParameter) {
				ConcreteParameter cp = (ConcreteParameter) p;
				tableModel.addRow(new Object[] { cp.getName(), cp.getID(), cp.isRequired(),
					ModuleUtils.cloneConcreteParameter(cp), cp });
			}
		}

		ModuleParamTableListener listener = new ModuleParamTableListener(table, tableModel, this);
		table.addMouseListener(listener);
		table.addMouseMotionListener(listener);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				if (e.getClickCount() == 2 && row != -1) {
					conditionTextArea.insert((String) tableModel.getValueAt(row, 0), conditionTextArea.getCaretPosition());
					conditionTextArea.requestFocusInWindow();
				}
			}
		});
	}

	@Override
	public boolean preOkEditAction() {
		String text = conditionTextArea.getText().trim();
		if (text.length() == 0) {
			return true;
		}
		try {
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
		Collections.sort(orders);
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).setOrder(orders.get(i));
		}
	}

	@Override
	public void cancelEditAction() {
	}

	@Override
	public void tabActivated() {
	}
}
