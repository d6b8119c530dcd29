/*
 * A checked exception thrown by URL's parsing constructor when the text cannot be parsed.
 */
package data;

/**
 * Thrown when a text is not a valid URL of the form protocol://host[:port]/path.
 */
public class InvalidURLException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidURLException(String message) {
        super(message);
    }
}
