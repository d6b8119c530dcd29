/*
 * Immutable entry for a suggestion list. The category flag tells headings apart from named
 * entries. toString returns only the name, so components that render entries with toString show
 * the name alone.
 */
package ui.gui;

/**
 * One entry of a suggestion list: a name with its description, or a category heading.
 */
public class Suggestion {

	private final String name;
	private final String description;
	private final boolean category;

	public Suggestion(String name, String description, boolean category) {
		this.name = name;
		this.description = description;
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isCategory() {
		return category;
	}

	@Override
	public String toString() {
		return name;
	}
}
