/*
 * A checked exception that carries a message about a workflow variable name that is rejected.
 */
package data;

/**
 * Thrown when a workflow variable is given a name that cannot be referenced.
 */
public class InvalidVariableNameException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidVariableNameException(String message) {
        super(message);
    }
}
