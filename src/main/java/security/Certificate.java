/*
 * Certificates identified by issuer IP and session ID, renderable as XML text.
 */
package security;

public interface Certificate {

    String getIssuerIP();

    String getSessionID();
    
    String toXML();

    boolean equals(Object obj);

    int hashCode();
    
}
