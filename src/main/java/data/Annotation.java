/*
 * A mutable note made of its text, a canvas Position and an expanded flag; clone gives a copy that
 * can be moved without moving the original.
 */
package data;

import java.io.Serializable;

/**
 * A text note placed on a module group's canvas.
 */
public class Annotation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String text;
    private Position position;
    /**
     * False until set, so a new annotation starts collapsed.
     */
    private boolean expanded;

    public Annotation(String text, Position position) {
        this.text = text;
        this.position = position;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Position getPosition() {
        return position;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public Annotation clone() {
        // Position extends the mutable Point, so the copy gets its own Position; a shared one
        // would move both annotations together.
        Annotation a = new Annotation(text, new Position(position.x, position.y));
        a.expanded = expanded;
        return a;
    }
}
