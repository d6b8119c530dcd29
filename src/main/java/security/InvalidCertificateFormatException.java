/*
 * A checked exception, thrown when text or decrypted content cannot be read as a certificate. The
 * parser's error can be kept as its cause.
 */
package security;

/**
 * A certificate's text is not a certificate.
 */
public class InvalidCertificateFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidCertificateFormatException(String message) {
        super(message);
    }

    public InvalidCertificateFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
