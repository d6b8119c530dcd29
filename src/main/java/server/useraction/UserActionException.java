/*
 * Checked exception that executors throw to report a failed action; execute stores its message as
 * the failure status.
 */
package server.useraction;

/**
 * Exception for user action executing errors
 * 
 */
public class UserActionException extends Exception {

    private static final long serialVersionUID = 1L;
    
    /**
     * Creating of exception with message
     */
    public UserActionException(String message) {
        super(message);
    }

}
