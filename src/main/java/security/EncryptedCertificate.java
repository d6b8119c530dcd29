/*
 * Wraps a plain certificate so it can be handed out. encrypt makes a fresh 128-bit AES key,
 * encrypts the certificate's UTF-8 XML with it, wraps that key with the RSA public key, and signs
 * the readable fields, the wrapped key and the ciphertext with the private key. decrypt reverses
 * this in a fixed order. It checks the signature first, then unwraps and decrypts, parses the XML,
 * and finally requires the inner session ID and issuer IP to equal the readable ones. toXML and
 * fromXML carry the five fields as attributes and Base64 child elements, so the object can travel
 * as text.
 */
package security;

import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * A PipelineCertificate as it is handed out: its XML encrypted with a fresh session key, the
 * session key wrapped with the server's RSA public key, and all of it signed with the server's
 * private key. Session ID and issuer IP stay readable, so certificates can be stored by them.
 */
public class EncryptedCertificate implements Certificate, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String WRAPPING_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private static final String SESSION_KEY_ALGORITHM = "AES";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * The session ID and issuer IP are kept readable, while wrappedKey, encryptedData and
     * signature are opaque bytes. All five are fixed at construction.
     */
    private final String sessionID;
    private final String issuerIP;
    private final byte[] wrappedKey;
    private final byte[] encryptedData;
    private final byte[] signature;

    private EncryptedCertificate(String sessionID, String issuerIP, byte[] wrappedKey,
            byte[] encryptedData, byte[] signature) {
        this.sessionID = sessionID;
        this.issuerIP = issuerIP;
        this.wrappedKey = wrappedKey;
        this.encryptedData = encryptedData;
        this.signature = signature;
    }

    /**
     * publicKey wraps the session key and privateKey signs, so reversing it needs the matching
     * private key to unwrap and public key to verify. An InvalidKeyException passes through
     * unchanged. Any other GeneralSecurityException, such as an unavailable algorithm, is
     * rewrapped as InvalidKeyException, so callers handle one type.
     */
    public static EncryptedCertificate encrypt(PublicKey publicKey, PrivateKey privateKey,
            PipelineCertificate certificate) throws InvalidKeyException {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(SESSION_KEY_ALGORITHM);
            generator.init(128);
            SecretKey sessionKey = generator.generateKey();
            byte[] wrapped = CipherUtil.wrapKey(WRAPPING_ALGORITHM, publicKey, sessionKey);
            byte[] data = CipherUtil.encrypt(SESSION_KEY_ALGORITHM, sessionKey,
                    certificate.toXML().getBytes(StandardCharsets.UTF_8));

            Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
            signer.initSign(privateKey);
            // The signature also covers the readable session ID and issuer IP. Editing either in
            // the stored text makes verifySignature fail.
            update(signer, certificate.getSessionID(), certificate.getIssuerIP(), wrapped, data);
            return new EncryptedCertificate(certificate.getSessionID(), certificate.getIssuerIP(),
                    wrapped, data, signer.sign());
        } catch (InvalidKeyException ex) {
            throw ex;
        } catch (GeneralSecurityException ex) {
            throw new InvalidKeyException("Unable to encrypt the certificate", ex);
        }
    }

    public PipelineCertificate decrypt(PrivateKey privateKey, PublicKey publicKey)
            throws InvalidKeyException, InvalidSignatureException, InvalidCertificateFormatException {
        // The signature is checked before anything is decrypted, so altered bytes never reach the
        // key unwrapping or the XML parser.
        if (!verifySignature(publicKey)) {
            throw new InvalidSignatureException("The certificate's signature does not match");
        }
        byte[] xml;
        try {
            Key sessionKey = CipherUtil.unwrapKey(WRAPPING_ALGORITHM, privateKey,
                    SESSION_KEY_ALGORITHM, wrappedKey);
            xml = CipherUtil.decryt(SESSION_KEY_ALGORITHM, sessionKey, encryptedData);
        } catch (InvalidKeyException ex) {
            throw ex;
        } catch (GeneralSecurityException ex) {
            throw new InvalidKeyException("Unable to decrypt the certificate", ex);
        }
        PipelineCertificate certificate =
                PipelineCertificate.fromXML(new String(xml, StandardCharsets.UTF_8));
        // This ties the readable header to the encrypted content. For example, an outer sessionID
        // "s1" around an inner certificate for "s2" is rejected with
        // InvalidCertificateFormatException.
        if (!certificate.getSessionID().equals(sessionID)
                || !certificate.getIssuerIP().equals(issuerIP)) {
            throw new InvalidCertificateFormatException("The certificate's content does not match it");
        }
        return certificate;
    }

    /** True when the signature was made by the private key of publicKey over this content. */
    public boolean verifySignature(PublicKey publicKey) {
        // Any failure, including a null or wrong-type key, returns false instead of throwing.
        // decrypt then reports it as InvalidSignatureException.
        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            update(verifier, sessionID, issuerIP, wrappedKey, encryptedData);
            return verifier.verify(signature);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Signing and verifying both feed the same bytes in the same order through this method. The
     * zero byte after each string keeps the field boundaries, so "ab"+"c" and "a"+"bc" give
     * different input.
     */
    private static void update(Signature s, String sessionID, String issuerIP, byte[] wrapped,
            byte[] data) throws GeneralSecurityException {
        s.update(sessionID.getBytes(StandardCharsets.UTF_8));
        s.update((byte) 0);
        s.update(issuerIP.getBytes(StandardCharsets.UTF_8));
        s.update((byte) 0);
        s.update(wrapped);
        s.update(data);
    }

    @Override
    public String getSessionID() {
        return sessionID;
    }

    @Override
    public String getIssuerIP() {
        return issuerIP;
    }

    @Override
    public String toXML() {
        Base64.Encoder b64 = Base64.getEncoder();
        Element e = new Element("encryptedCertificate");
        e.setAttribute("sessionID", sessionID);
        e.setAttribute("issuerIP", issuerIP);
        e.addContent(new Element("key").setText(b64.encodeToString(wrappedKey)));
        e.addContent(new Element("data").setText(b64.encodeToString(encryptedData)));
        e.addContent(new Element("signature").setText(b64.encodeToString(signature)));
        return new XMLOutputter().outputString(e);
    }

    /**
     * Input that is null, not XML, missing an attribute or child, or holding invalid Base64 always
     * ends as InvalidCertificateFormatException.
     */
    public static EncryptedCertificate fromXML(String xml) throws InvalidCertificateFormatException {
        if (xml == null) {
            throw new InvalidCertificateFormatException("No certificate");
        }
        try {
            SAXBuilder builder = new SAXBuilder();
            // The parser rejects any document with a DOCTYPE declaration, so no entity
            // declarations in the input are processed.
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element e = builder.build(new StringReader(xml)).getRootElement();
            String sessionID = e.getAttributeValue("sessionID");
            String issuerIP = e.getAttributeValue("issuerIP");
            String key = e.getChildTextTrim("key");
            String data = e.getChildTextTrim("data");
            String sig = e.getChildTextTrim("signature");
            // The root name is checked only after all values are read. Any missing attribute or
            // child element also fails here.
            if (!e.getName().equals("encryptedCertificate") || sessionID == null || issuerIP == null
                    || key == null || data == null || sig == null) {
                throw new InvalidCertificateFormatException("Not an encrypted certificate");
            }
            Base64.Decoder b64 = Base64.getDecoder();
            return new EncryptedCertificate(sessionID, issuerIP, b64.decode(key), b64.decode(data),
                    b64.decode(sig));
        } catch (InvalidCertificateFormatException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new InvalidCertificateFormatException("Not an encrypted certificate", ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EncryptedCertificate)) {
            return false;
        }
        EncryptedCertificate other = (EncryptedCertificate) obj;
        return sessionID.equals(other.sessionID) && issuerIP.equals(other.issuerIP)
                && Arrays.equals(wrappedKey, other.wrappedKey)
                && Arrays.equals(encryptedData, other.encryptedData)
                && Arrays.equals(signature, other.signature);
    }

    @Override
    public int hashCode() {
        // The hash uses a subset of the fields that equals compares, so equal certificates always
        // hash alike.
        int hash = 7;
        hash = 31 * hash + sessionID.hashCode();
        hash = 31 * hash + issuerIP.hashCode();
        hash = 31 * hash + Arrays.hashCode(signature);
        return hash;
    }
}
