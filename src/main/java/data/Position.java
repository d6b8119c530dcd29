/*
 * A Point subclass that adds a no-argument constructor at the origin; it inherits Point's public,
 * mutable x and y.
 */
package data;

import java.awt.Point;

/**
 * The location of a workflow item on the canvas, in the coordinates of its module group.
 */
public class Position extends Point {

    private static final long serialVersionUID = 1L;

    public Position() {
        super(0, 0);
    }

    public Position(int x, int y) {
        super(x, y);
    }
}
