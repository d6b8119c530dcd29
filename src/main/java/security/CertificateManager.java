/*
 * Holds certificates in memory for each pair of session ID and issuer IP, and applies an RSA key
 * pair read at construction to encrypt, decrypt and verify them. Plain pipeline certificates and
 * encrypted ones live in two separate maps. Each map is guarded by locking on the map itself.
 * Callers add certificates one at a time, read copies of a pair's list, and take a pair's whole
 * list out with the remove methods. Keys are loaded once, in the constructor, and either key may
 * be left null.
 */
package security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateManager {

    /**
     * A list is created on the first add for a pair and nothing removes single entries, so a
     * present key never maps to an empty list.
     */
    private Map<CertificateInfo, List<PipelineCertificate>> pipelineCertificateStore;
    private Map<CertificateInfo, List<EncryptedCertificate>> encryptedCertificateStore;

    /**
     * Passed on as is to the encrypt, decrypt and verify calls below, so it may reach them as
     * null.
     */
    private PrivateKey privateKey;
    private PublicKey publicKey;

    /**
     * Each key is loaded in its own try block, so a failure on one still lets the other load;
     * errors are logged at WARNING instead of thrown, so a bad key never aborts construction.
     */
    protected CertificateManager(String publicKeyLocation, String privateKeyLocation) {
        pipelineCertificateStore = new HashMap<CertificateInfo, List<PipelineCertificate>>();
        encryptedCertificateStore = new HashMap<CertificateInfo, List<EncryptedCertificate>>();
        // Either key stays null when its location is not set (clients have no keys) or unreadable.
        try {
            byte[] encoded = readKey(publicKeyLocation);
            if (encoded != null) {
                // The public key must be an RSA key in X.509 SubjectPublicKeyInfo encoding.
                publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
            }
        } catch (Exception ex) {
            Logger.getLogger(CertificateManager.class.getName()).log(Level.WARNING,
                    "Unable to load the public key " + publicKeyLocation, ex);
        }
        try {
            byte[] encoded = readKey(privateKeyLocation);
            if (encoded != null) {
                // The private key must be an RSA key in PKCS#8 encoding.
                privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
            }
        } catch (Exception ex) {
            Logger.getLogger(CertificateManager.class.getName()).log(Level.WARNING,
                    "Unable to load the private key " + privateKeyLocation, ex);
        }
    }

    /**
     * The key's encoded bytes from a DER file, or from a PEM file (base64 between the BEGIN and
     * END lines); null when no location is set.
     */
    private static byte[] readKey(String location) throws IOException {
        if (location == null || location.trim().isEmpty()) {
            return null;
        }
        // The path is trimmed, so whitespace around the preference value is ignored.
        byte[] bytes = Files.readAllBytes(Paths.get(location.trim()));
        // Decoding as US-ASCII only serves to detect PEM armour; binary DER bytes are returned
        // untouched below.
        String text = new String(bytes, StandardCharsets.US_ASCII);
        if (text.contains("-----BEGIN")) {
            // The regex strips header and footer markers such as the BEGIN PUBLIC KEY line, and
            // the MIME decoder skips the line breaks and any other characters outside the base64
            // alphabet.
            return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
        }
        return bytes;
    }

    /**
     * Files the certificate under its own session ID and issuer IP; duplicates are kept, so adding
     * the same certificate twice stores it twice, in insertion order.
     */
    public void addCertificate(PipelineCertificate pipelineCertificate) {
        CertificateInfo ci = new CertificateInfo(pipelineCertificate.getSessionID(),
                pipelineCertificate.getIssuerIP());

        List<PipelineCertificate> certificateList = null;


        // Lookup, list creation and add all happen under one lock, so two threads adding the first
        // certificate for a pair cannot each create a list and lose one of them.
        synchronized (pipelineCertificateStore) {

            if (pipelineCertificateStore.containsKey(ci)) {
                certificateList = pipelineCertificateStore.get(ci);
            } else {
                certificateList = new LinkedList<PipelineCertificate>();
                pipelineCertificateStore.put(ci, certificateList);
            }

            certificateList.add(pipelineCertificate);
        }

    }
    
    /**
     * Returns a fresh list copied under the lock, empty when nothing is stored, so callers can
     * iterate or change it without touching the store; the certificate objects themselves are
     * shared, not copied.
     */
    public List<PipelineCertificate> getPipelineCertificates(String sessionID, String issuerIP) {
        CertificateInfo ci = new CertificateInfo(sessionID, issuerIP);
        List<PipelineCertificate> matchingCertificates = new LinkedList<PipelineCertificate>();
        synchronized (pipelineCertificateStore) {
            if (pipelineCertificateStore.containsKey(ci)) {
                matchingCertificates.addAll(pipelineCertificateStore.get(ci));
            }
        }        
        return matchingCertificates;        
    } 
    
    /**
     * Returns the stored list itself after unmapping it, or null when the pair has no entry; a
     * later add for the pair starts a new list.
     */
    public List<PipelineCertificate> removePipelineCertificates(String sessionID, String issuerIP) {
        CertificateInfo ci = new CertificateInfo(sessionID, issuerIP);
        List<PipelineCertificate> matchingCertificates = null;         
        synchronized (pipelineCertificateStore) {
            matchingCertificates = pipelineCertificateStore.remove(ci);        
        }                
        return matchingCertificates;        
    }


    /**
     * Same filing rules as the pipeline overload, applied to the separate encrypted store.
     */
    public void addCertificate(EncryptedCertificate encryptedCertificate) {
        CertificateInfo ci = new CertificateInfo(encryptedCertificate.getSessionID(),
                encryptedCertificate.getIssuerIP());

        List<EncryptedCertificate> certificateList = null;


        synchronized (encryptedCertificateStore) {

            if (encryptedCertificateStore.containsKey(ci)) {
                certificateList = encryptedCertificateStore.get(ci);
            } else {
                certificateList = new LinkedList<EncryptedCertificate>();
                encryptedCertificateStore.put(ci, certificateList);
            }

            certificateList.add(encryptedCertificate);
        }

    }
    
    public List<EncryptedCertificate> getEncryptedCertificates(String sessionID, String issuerIP) {
        CertificateInfo ci = new CertificateInfo(sessionID, issuerIP);
        List<EncryptedCertificate> matchingCertificates = new LinkedList<EncryptedCertificate>();
        synchronized (encryptedCertificateStore) {
            if (encryptedCertificateStore.containsKey(ci)) {
                matchingCertificates.addAll(encryptedCertificateStore.get(ci));
            }
        }        
        return matchingCertificates;        
    }     
    
    /**
     * Returns null when the pair is absent, as removePipelineCertificates does.
     */
    public List<EncryptedCertificate> removeEncryptedCertificates(String sessionID, String issuerIP) {
        CertificateInfo ci = new CertificateInfo(sessionID, issuerIP);
        List<EncryptedCertificate> matchingCertificates = null;        
        synchronized (encryptedCertificateStore) {
            matchingCertificates = encryptedCertificateStore.remove(ci);            
        }
        return matchingCertificates;        
    }
        
    /**
     * Merges both stores for one pair: encrypted certificates first, then pipeline ones, each in
     * insertion order. The two locks are taken one after the other and never held together.
     */
    public List<Certificate> getCertificates(String sessionID, String issuerIP) {
        CertificateInfo ci = new CertificateInfo(sessionID, issuerIP);
        List<Certificate> matchingCertificates = new LinkedList<Certificate>();
        synchronized (encryptedCertificateStore) {
            if (encryptedCertificateStore.containsKey(ci)) {
                matchingCertificates.addAll(encryptedCertificateStore.get(ci));
            }
        }
        synchronized (pipelineCertificateStore) {
            if (pipelineCertificateStore.containsKey(ci)) {
                matchingCertificates.addAll(pipelineCertificateStore.get(ci));
            }
        }        
        return matchingCertificates;        
    } 
    
    /**
     * Unlike the single-store remove methods, this one never returns null: a pair with no entries
     * gives an empty list.
     */
    public List<Certificate> removeCertificates(String sessionID, String issuerIP) {
        CertificateInfo ci = new CertificateInfo(sessionID, issuerIP);
        List<Certificate> matchingCertificates = new LinkedList<Certificate>();
        synchronized (encryptedCertificateStore) {
            List<EncryptedCertificate> removedEncrypted = encryptedCertificateStore.remove(ci);
            if (removedEncrypted != null) {
                matchingCertificates.addAll(removedEncrypted);
            }
        }
        synchronized (pipelineCertificateStore) {
            List<PipelineCertificate> removedPipeline = pipelineCertificateStore.remove(ci);
            if (removedPipeline != null) {
                matchingCertificates.addAll(removedPipeline);
            }
        }        
        return matchingCertificates;        
    }    
    

    /**
     * Hands both keys to the certificate's own decrypt; either key may be null, as the constructor
     * allows.
     */
    public PipelineCertificate decrypt(EncryptedCertificate encryptedCertificate)
            throws InvalidKeyException, InvalidSignatureException, InvalidCertificateFormatException {
        return encryptedCertificate.decrypt(privateKey, publicKey);
    }

    /**
     * The key order is reversed from decrypt: public key first, then private key.
     */
    public EncryptedCertificate encrypt(PipelineCertificate pipelineCertificate) throws InvalidKeyException {
        return EncryptedCertificate.encrypt(publicKey, privateKey, pipelineCertificate);
    }
    
    /**
     * Checking a signature needs only the public key.
     */
    public boolean verifySignature(EncryptedCertificate encryptedCertificate) {
        return encryptedCertificate.verifySignature(publicKey);        
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Map key pairing session ID and issuer IP; its fields are final, so its hash cannot change
     * while it sits in a map.
     */
    private class CertificateInfo {

        private final String sessionID;
        private final String issuerIP;

        public CertificateInfo(String sessionID, String issuerIP) {
            this.sessionID = sessionID;
            this.issuerIP = issuerIP;
        }

        public String getSessionID() {
            return sessionID;
        }

        public String getIssuerIP() {
            return issuerIP;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final CertificateInfo other = (CertificateInfo) obj;
            // The reference check lets two nulls, or the same string, count as equal; otherwise
            // the comparison uses null-safe string equals.
            if (this.sessionID != other.sessionID && (this.sessionID == null || !this.sessionID.equals(other.sessionID))) {
                return false;
            }
            // The issuer IP is compared the same way, so both fields must match for two keys to be
            // equal.
            if (this.issuerIP != other.issuerIP && (this.issuerIP == null || !this.issuerIP.equals(other.issuerIP))) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Example: with both fields null the hash is 47 * (47 * 7) = 15463; equal field pairs
            // always give equal hashes, which matches equals.
            int hash = 7;
            hash = 47 * hash + (this.sessionID != null ? this.sessionID.hashCode() : 0);
            hash = 47 * hash + (this.issuerIP != null ? this.issuerIP.hashCode() : 0);
            return hash;
        }
    }
}
