package security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import data.PreferencesConstants;
import pipeline.Preferences;

public class CertificateManagerTest {

    private static CertificateManager manager;

    @BeforeClass
    public static void keysFromThePreferencePaths() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("pl-home").toString());
        File dir = Files.createTempDirectory("pl-keys").toFile();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The public key as DER, the private key as PEM: both forms are read.
        File pub = new File(dir, "public.der");
        Files.write(pub.toPath(), pair.getPublic().getEncoded());
        File priv = new File(dir, "private.pem");
        Files.write(priv.toPath(), ("-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));

        Preferences prefs = Preferences.getPreferences();
        prefs.setPref(PreferencesConstants.KEY_PublicKeyLocation, pub.getPath());
        prefs.setPref(PreferencesConstants.KEY_PrivateKeyLocation, priv.getPath());
        manager = new CertificateManager(prefs.getPref(PreferencesConstants.KEY_PublicKeyLocation),
                prefs.getPref(PreferencesConstants.KEY_PrivateKeyLocation));
        prefs.loadPreferences();
    }

    @Test
    public void certificateSurvivesEncryptionAndXML() throws Exception {
        PipelineCertificate plain = new PipelineCertificate("session-42", "127.0.0.1", "alice");
        EncryptedCertificate encrypted = manager.encrypt(plain);
        assertFalse(encrypted.toXML().contains("alice"));

        EncryptedCertificate received = EncryptedCertificate.fromXML(encrypted.toXML());
        assertEquals(encrypted, received);
        assertTrue(manager.verifySignature(received));
        assertEquals(plain, manager.decrypt(received));

        manager.addCertificate(received);
        assertEquals(1, manager.getEncryptedCertificates("session-42", "127.0.0.1").size());
        assertEquals(1, manager.removeCertificates("session-42", "127.0.0.1").size());
    }

    @Test
    public void tamperedCertificateFailsVerification() throws Exception {
        String xml = manager.encrypt(new PipelineCertificate("session-7", "127.0.0.1", "bob")).toXML();
        EncryptedCertificate tampered = EncryptedCertificate.fromXML(
                xml.replace("session-7", "session-8"));
        assertFalse(manager.verifySignature(tampered));
        try {
            manager.decrypt(tampered);
            fail("a tampered certificate was decrypted");
        } catch (InvalidSignatureException expected) {
        }
        try {
            EncryptedCertificate.fromXML("<encryptedCertificate sessionID=\"s\"/>");
            fail("an incomplete certificate was read");
        } catch (InvalidCertificateFormatException expected) {
        }
    }

    @Test
    public void withoutKeyFilesItStoresButCannotEncrypt() throws Exception {
        CertificateManager client = new CertificateManager("", null);
        PipelineCertificate plain = new PipelineCertificate("s", "127.0.0.1", "carol");
        client.addCertificate(plain);
        assertEquals(1, client.getCertificates("s", "127.0.0.1").size());
        try {
            client.encrypt(plain);
            fail("encrypted without keys");
        } catch (InvalidKeyException expected) {
        }
    }
}
