/*
 * A serializable marker type with no fields or methods of its own.
 */
package data;

import java.io.Serializable;

/**
 * A value object carried in output image messages: one image volume produced by a module
 * instance.
 */
public class ModuleInstanceVolume implements Serializable {

    private static final long serialVersionUID = 1L;
}
