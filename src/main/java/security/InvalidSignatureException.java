/*
 * A checked exception, thrown by decrypt when signature verification fails, before any decryption
 * is attempted.
 */
package security;

/**
 * The signature of an encrypted certificate does not match its content.
 */
public class InvalidSignatureException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidSignatureException(String message) {
        super(message);
    }
}
