/*
 * Transparent overlay that shows a list of suggestions at a given point over a text pane, with a
 * description box next to it, and inserts the chosen suggestion's name into that text pane.
 * Entries flagged as categories act as headers: they get their own colours, up and down skip them,
 * and a double-click on them does nothing. A first entry of the form "Filtered by <prefix>..."
 * means the prefix is already typed, so select inserts only the rest of the name. setSuggestions
 * has to fill the list before up, down or select can work, and since the list never takes focus
 * these public methods let the caller drive it.
 */
package ui.gui.panels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ui.gui.FontManager;
import ui.gui.Suggestion;

public class SuggestionGlassPane extends JPanel {

	/**
	 * location is where the list's top-left corner goes in this pane's coordinates; the pane is
	 * not opaque so only the list and description box cover what lies beneath.
	 */
	public SuggestionGlassPane(Point location, JTextPane sourcePane) {

		this.setOpaque(false);

		layout = new SpringLayout();

		this.location = location;

		suggestionsListModel = new DefaultListModel();
		suggestionsList = new JList(suggestionsListModel);
		suggestionsList.setCellRenderer(new SuggestionsListCellRenderer());
		suggestionsList.setBackground(new Color(240, 244, 247));

		suggestionsListScrollPane = new JScrollPane(suggestionsList);

		descriptionPane = new JTextPane();
		descriptionPane.setFont(FontManager.getInstance().getFont("Courier", Font.PLAIN, 12));
		descriptionPane.setBackground(new Color(240, 244, 247));
		descriptionPane.setEditable(false);

		descriptionScrollPane = new JScrollPane(descriptionPane);

		descriptionScrollPane.setBorder(BorderFactory.createMatteBorder(1, 1, 3, 3,
				new Color(108, 125, 163)));

		descriptionScrollPane.setSize(new Dimension(450, 180));
		this.setLayout(layout);

		this.sourcePane = sourcePane;

		suggestionsList.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getClickCount() == 2) {
					Suggestion s = (Suggestion) suggestionsList.getSelectedValue();
					if (s.isCategory()) {
						return;
					}
					select();
				}
			}
		});

		// The list never takes keyboard focus, so typing stays in the source pane.
		suggestionsList.setFocusable(false);
		suggestionsList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Scrolls when the selection leaves the visible rows; last is one less so a partly
				// shown bottom row also counts. With a 205-pixel viewport and 20-pixel rows
				// rowCount is 10; with scroll maximum 600 and 30 entries, selecting row 14 gives
				// (14-10+1)*600/30 = 100, putting row 5 at the top and row 14 at the bottom. A
				// wrap to row 0 gives a negative value, which the scroll bar's model clamps to its
				// minimum.
				int i = suggestionsList.getSelectedIndex();
				int first = suggestionsList.getFirstVisibleIndex();
				int last = suggestionsList.getLastVisibleIndex() - 1;

				if (i < first || i >= last) {

					// scroll manually so that the selected row becomes visible
					double rowHeight = suggestionsList.getCellBounds(0, 0).getHeight();
					int rowCount = (int) ((suggestionsListScrollPane.getHeight() - 5) / rowHeight);

					int scrollMax = suggestionsListScrollPane.getVerticalScrollBar().getMaximum();
					int size = suggestionsListModel.size();

					int scrollValue = (i - rowCount + 1) * scrollMax / size;

					suggestionsListScrollPane.getVerticalScrollBar().setValue(scrollValue);
				}
				// Every selection change also refreshes the description box.
				showDescription(((Suggestion) suggestionsListModel.get(i)).getDescription());
			}
		});

		suggestionsList.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {

					case KeyEvent.VK_ENTER:
						// Bound to ENTER in the source pane so that the next Enter the source pane
						// handles runs this action instead of its own, and the action then removes
						// its binding so later Enters behave normally. The action object itself
						// serves as the action map key.
						final Action doNothing = new AbstractAction() {
							@Override
							public void actionPerformed(ActionEvent e) {
								sourcePane.getInputMap().remove(KeyStroke.getKeyStroke("ENTER"));
							}

							static final long serialVersionUID = 1L;
						};
						sourcePane.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), doNothing);
						sourcePane.getActionMap().put(doNothing, doNothing);

						select();
						break;
				}
			}
		});
	}

	/**
	 * A null or blank description shows "( no description )" in a small 170 by 60 box; otherwise
	 * the box is 450 by 180. A leading newline and a space after every newline pad the text away
	 * from the border.
	 */
	public void showDescription(String description) {

		descriptionScrollPane.setVisible(true);

		if (description == null || description.trim().length() == 0) {
			description = "( no description )";
			descriptionScrollPane.setPreferredSize(new Dimension(170, 60));
			descriptionScrollPane.setSize(new Dimension(170, 60));
		} else {
			descriptionScrollPane.setPreferredSize(new Dimension(450, 180));
			descriptionScrollPane.setSize(new Dimension(450, 180));
		}

		description = description.replace("\n", "\n ");

		descriptionPane.setText("\n " + description);
	}

	/**
	 * Appends to the model without clearing it. Row height comes from the first cell, so the list
	 * must not be empty. Twelve 18-pixel rows give a list height of 216, but the scroll pane is
	 * capped at 200 plus 25, so longer lists scroll.
	 */
	public void setSuggestions(List<Suggestion> suggestions) {

		for (Suggestion s : suggestions) {
			if (s.isCategory()) {
				suggestionsListModel.addElement(s);
			} else {
				suggestionsListModel.addElement(s);
			}
		}

		int width = 150;
		int height = (int) (suggestions.size() * suggestionsList.getCellBounds(0, 0).getHeight());

		suggestionsList.setPreferredSize(new Dimension(width, height));

		if (height > 200) {
			height = 200;
		}

		suggestionsListScrollPane.setPreferredSize(new Dimension(width + 30, height + 25));

		this.add(suggestionsListScrollPane);
		layout.putConstraint(west, suggestionsListScrollPane, location.x, west, this);
		layout.putConstraint(north, suggestionsListScrollPane, location.y, north, this);

		// The description box's left edge is location.x - 100 - offset: always 50 when x is over
		// 150 (x 400 gives 400-100-250), x + 20 when x is under 100, and x - 100 otherwise.
		int offset = 0;

		if (location.x > 150) {
			offset = location.x - 150;
		} else if (location.x < 100) {
			offset = -120;
		}

		this.add(descriptionScrollPane);
		layout.putConstraint(west, descriptionScrollPane, location.x - 100 - offset, west, this);

		// If the list ends above y 400 the box goes directly under it; otherwise its top is placed
		// its current height above the list's top.
		if (location.y + height + 25 < 400) {
			layout.putConstraint(north, descriptionScrollPane, height + 25, north, suggestionsListScrollPane);
		} else {
			layout.getConstraints(descriptionScrollPane).setConstraint(north,
					Spring.sum(Spring.constant(-descriptionScrollPane.getHeight()), layout.getConstraint(north, suggestionsListScrollPane)));
		}

		// Stays hidden until the first selection change calls showDescription.
		descriptionScrollPane.setVisible(false);
	}

	/**
	 * Wraps from the last row to the first; with no selection, index -1 becomes 0. Landing on a
	 * category recurses to the next row.
	 */
	public void down() {

		int current = suggestionsList.getSelectedIndex();

		if (current == suggestionsListModel.size() - 1) {
			suggestionsList.setSelectedIndex(0);
		} else {
			suggestionsList.setSelectedIndex(++current);
		}
		Suggestion s = (Suggestion) suggestionsList.getSelectedValue();
		if (s.isCategory()) {
			down();
		}
	}

	/**
	 * With no selection or the first row selected, wraps to the last row; category rows are
	 * skipped by recursion.
	 */
	public void up() {

		int current = suggestionsList.getSelectedIndex();

		if (current <= 0) {
			suggestionsList.setSelectedIndex(suggestionsListModel.size() - 1);
		} else {
			suggestionsList.setSelectedIndex(--current);
		}

		Suggestion s = (Suggestion) suggestionsList.getSelectedValue();
		if (s.isCategory()) {
			up();
		}
	}

	public void select() {

		// Read before replaceSelection so the name goes where the selection began.
		int start = sourcePane.getSelectionStart();

		Suggestion topCategory = (Suggestion) suggestionsListModel.get(0);

		Suggestion s = (Suggestion) suggestionsList.getSelectedValue();
		if (s == null) {
			return;
		}

		String name = s.getName();

		// For a first entry "Filtered by abc..." the prefix is "abc"; a suggestion "abcdef" then
		// inserts only "def". This assumes each name starts with that prefix.
		if (topCategory.getName().endsWith("...")) {
			String filterName = topCategory.getName();
			String str = filterName.substring(FILTERED_BY.length(), filterName.length() - 3);
			name = name.substring(str.length());
		}

		sourcePane.replaceSelection("");
		try {
			sourcePane.getDocument().insertString(start, name, null);
		} catch (Exception ex) {
			// A failed insert is only printed; the caret is still moved and the overlay hidden.
			ex.printStackTrace();
		}

		sourcePane.setCaretPosition(start + name.length());

		this.setVisible(false);

		sourcePane.requestFocus();
	}

	private class SuggestionsListCellRenderer extends DefaultListCellRenderer {

		public SuggestionsListCellRenderer() {
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// Filter headers get a purple background with white text and other categories a
			// blue-grey one, whether selected or not; ordinary rows change colour with selection.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if (value instanceof Suggestion) {
				Suggestion s = (Suggestion) value;
				String name = s.getName();
				this.setText(name);
				if (s.isCategory()) {
					if (name.startsWith(FILTERED_BY) && name.endsWith("...")) {
						setBackground(filterBackgroundColor);
						this.setForeground(normalSelectedColor);
					} else {
						setBackground(categoryBackgroundColor);
						this.setForeground(categoryColor);
					}
				} else {
					if (isSelected) {
						this.setForeground(normalSelectedColor);
						setBackground(normalBackgroundSelectedColor);
					} else {
						this.setForeground(normalColor);
						setBackground(normalBackgroundColor);
					}
				}
			}
			return this;
		}

		public Color normalColor = new Color(0, 0, 0);
		public Color normalSelectedColor = new Color(255, 255, 255);
		public Color normalBackgroundColor = new Color(240, 244, 247);
		public Color normalBackgroundSelectedColor = new Color(135, 162, 201);
		public Color categoryColor = new Color(40, 67, 108);
		public Color categoryBackgroundColor = new Color(191, 206, 228);
		public Color filterBackgroundColor = new Color(168, 135, 201);

		static final long serialVersionUID = 1L;
	}

	private final DefaultListModel suggestionsListModel;
	private final JList suggestionsList;
	private final JTextPane descriptionPane;
	private final JScrollPane descriptionScrollPane;
	private final JScrollPane suggestionsListScrollPane;
	private final JTextPane sourcePane;
	private final Point location;
	private final SpringLayout layout;

	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;

	public static final String FILTERED_BY = "Filtered by ";

	static final long serialVersionUID = 1L;
}
