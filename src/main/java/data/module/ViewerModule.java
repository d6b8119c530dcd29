/*
 * Marks a concrete module as a viewer and adds no state or behaviour of its own.
 */
package data.module;

/**
 * A module that shows its input files in a viewer.
 */
public class ViewerModule extends ConcreteModule {

    private static final long serialVersionUID = 1L;
}
