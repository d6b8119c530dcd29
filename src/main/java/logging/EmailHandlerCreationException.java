/*
 * Checked exception raised when an EmailHandler's sender or recipient address fails to parse.
 */
package logging;

public class EmailHandlerCreationException extends Exception {

    static final long serialVersionUID = 1L;

    public EmailHandlerCreationException(String message) {
        super(message);
    }
}
