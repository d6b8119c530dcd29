/*
 * Stand-in for the site's sign-in service (the account directory a real server checks user names
 * and passwords against). It reads the accounts from a plain properties file, one "user=password"
 * line per account. The file is named by the preference "AccountsFile"; without it, the file is
 * accounts.properties in the server's data folder (Constants.pipelineHome()).
 */
package signin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;
import pipeline.Preferences;

public class SignIn {

    public static final String KEY_AccountsFile = "AccountsFile";

    private static final Logger logger = Logger.getLogger(SignIn.class.getName());

    /**
     * @return true when the accounts file lists the user with exactly this password
     */
    public static boolean check(String username, String password) {
        if (username == null || password == null) {
            return false;
        }
        File accounts = getAccountsFile();
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(accounts)) {
            p.load(in);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Unable to read the accounts file " + accounts, ex);
            return false;
        }
        return password.equals(p.getProperty(username));
    }

    private static File getAccountsFile() {
        String path = Preferences.getPreferences().getPref(KEY_AccountsFile);
        if (path == null || path.isEmpty()) {
            path = Constants.pipelineHome() + "accounts.properties";
        }
        return new File(path);
    }
}
