/*
 * A plain certificate holding a session ID, the issuing IP and a username. It travels inside an
 * EncryptedCertificate. toXML writes the three values as attributes of one pipelineCertificate
 * element, and fromXML reads that element back, so the two round-trip.
 * EncryptedCertificate.decrypt relies on fromXML to turn the decrypted bytes back into this
 * object.
 */
package security;

import java.io.Serializable;
import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The plain login token of a session: the session ID, the IP of the server that issued it and the
 * user it was issued to. It travels only inside an EncryptedCertificate.
 */
public class PipelineCertificate implements Certificate, Serializable {

    private static final long serialVersionUID = 1L;

    private final String sessionID;
    private final String issuerIP;
    private final String username;

    public PipelineCertificate(String sessionID, String issuerIP, String username) {
        this.sessionID = sessionID;
        this.issuerIP = issuerIP;
        this.username = username;
    }

    @Override
    public String getSessionID() {
        return sessionID;
    }

    @Override
    public String getIssuerIP() {
        return issuerIP;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toXML() {
        Element e = new Element("pipelineCertificate");
        e.setAttribute("sessionID", sessionID);
        e.setAttribute("issuerIP", issuerIP);
        e.setAttribute("username", username);
        return new XMLOutputter().outputString(e);
    }

    /**
     * Every failure ends as InvalidCertificateFormatException. A null string makes the
     * StringReader throw, and that is caught and wrapped. Malformed XML, a wrong root name or a
     * missing attribute are handled the same way.
     */
    public static PipelineCertificate fromXML(String xml) throws InvalidCertificateFormatException {
        try {
            Element e = new SAXBuilder().build(new StringReader(xml)).getRootElement();
            String sessionID = e.getAttributeValue("sessionID");
            String issuerIP = e.getAttributeValue("issuerIP");
            String username = e.getAttributeValue("username");
            // All three attributes must be present. An empty value is still accepted.
            if (!e.getName().equals("pipelineCertificate") || sessionID == null || issuerIP == null
                    || username == null) {
                throw new InvalidCertificateFormatException("Not a pipeline certificate");
            }
            return new PipelineCertificate(sessionID, issuerIP, username);
        } catch (InvalidCertificateFormatException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new InvalidCertificateFormatException("Not a pipeline certificate", ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PipelineCertificate)) {
            return false;
        }
        PipelineCertificate other = (PipelineCertificate) obj;
        // All three fields take part, so certificates for different users with the same session ID
        // differ.
        return sessionID.equals(other.sessionID) && issuerIP.equals(other.issuerIP)
                && username.equals(other.username);
    }

    @Override
    public int hashCode() {
        // hashCode combines the same three fields that equals compares.
        int hash = 7;
        hash = 31 * hash + sessionID.hashCode();
        hash = 31 * hash + issuerIP.hashCode();
        hash = 31 * hash + username.hashCode();
        return hash;
    }
}
