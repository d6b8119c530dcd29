/*
 * Lazily builds one shared CertificateManager from the public and private key location preferences
 * on the first request, then returns that same instance afterwards.
 */
package security;

import data.PreferencesConstants;

import pipeline.Preferences;

public class CertificateManagerFactory {

    private static volatile CertificateManager singleton;

    public static CertificateManager getCertificateManager() {

        // Double-checked locking: volatile publishes the finished instance to other threads, and
        // the second check stops two racing threads from both constructing it.
        if (singleton == null) {
            synchronized (CertificateManagerFactory.class) {
                if (singleton == null) {
                    Preferences preferences = Preferences.getPreferences();
                    singleton = new CertificateManager(preferences.getPref(PreferencesConstants.KEY_PublicKeyLocation),
                           preferences.getPref(PreferencesConstants.KEY_PrivateKeyLocation));
                }
            }
        }

        return singleton;
    }
}
