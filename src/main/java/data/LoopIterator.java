/*
 * Parses the text into a chain of levels, each with a loop name, an index and a link to the next
 * inner level, and prints the chain back in the same form. Only the index can change, so a caller
 * can step the innermost level through getLeaf().setIndex and print the new position.
 */
package data;

import java.io.Serializable;

/**
 * The position of a run inside nested loop groups, stored as text "loop:index" with one entry per
 * level, outermost first, separated by commas (for example "outer:2,inner:1"). A null or blank
 * text gives an iterator with no levels, printed as "".
 */
public class LoopIterator implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int index;
    private LoopIterator child;

    public LoopIterator(String iteration) {
        if (iteration == null || iteration.trim().length() == 0) {
            return;
        }
        String text = iteration.trim();
        int comma = text.indexOf(',');
        String level = comma < 0 ? text : text.substring(0, comma);
        // The last colon splits the level, so the name may itself hold colons: "a:b:3" gives name
        // a:b and index 3; a level with no colon keeps index 0.
        int colon = level.lastIndexOf(':');
        if (colon < 0) {
            name = level;
        } else {
            name = level.substring(0, colon);
            // A part after the colon that is not an integer throws NumberFormatException.
            index = Integer.parseInt(level.substring(colon + 1).trim());
        }
        if (comma >= 0) {
            // The rest of the text after the first comma becomes the inner level:
            // "outer:2,inner:1" gives a child built from "inner:1"; a trailing comma gives a child
            // with no levels, so "a:1," prints back as "a:1,".
            child = new LoopIterator(text.substring(comma + 1));
        }
    }

    /**
     * @return the innermost level
     */
    public LoopIterator getLeaf() {
        return child == null ? this : child.getLeaf();
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        // An iterator with no levels prints "", with no level text at all.
        if (name == null) {
            return "";
        }
        String s = name + ":" + index;
        return child == null ? s : s + "," + child.toString();
    }
}
