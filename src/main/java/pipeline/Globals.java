/*
 * Holds two compile-time boolean flags: DEBUG off, SMART_REPAINT on.
 */
package pipeline;

public class Globals {

    public static final boolean DEBUG = false;

    public static final boolean SMART_REPAINT = true;
}
