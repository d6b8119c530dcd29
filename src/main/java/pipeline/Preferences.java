/*
 * Holds one process-wide Preferences instance, created lazily on first request, which loads the
 * defaults and then lays the XML properties file over them. All access to the map goes through
 * synchronized methods, and changes stay in memory until savePreferences writes every value,
 * defaults included, back to the file. Static helpers convert directory access restrictions and
 * user groups between lists and the XML strings stored as preference values. Each of those readers
 * returns null for text it cannot use rather than throwing.
 */
package pipeline;

import data.PreferencesConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import execution.userManagement.UserGroup;

import server.util.DirAccessRestriction;

/**
 * The process's preferences: a map of key to value, kept in a file under
 * Constants.pipelineHome(). Every key has a default, so the numeric ones always parse.
 */
public final class Preferences {

    private static final Logger logger = Logger.getLogger(Preferences.class.getName());

    /** Port a server uses when none is given (system property "pipeline.serverPort"). */
    public static final int DEFAULT_SERVER_PORT = 8001;
    public static final String PREFERENCES_FILE_NAME = "preferences.xml";

    private static Preferences singleton = null;

    private final Map<String, String> prefs = new HashMap<String, String>();
    private final File prefsFile;

    public static Preferences getPreferences() {
        // Creation happens under the class lock, so two threads asking first still get the same
        // instance.
        synchronized (Preferences.class) {
            if (singleton == null) {
                singleton = new Preferences();
            }
        }
        return singleton;
    }

    /**
     * The port of this server. It does not read the preferences file, because the file's location
     * (Constants.pipelineHome()) itself depends on the port.
     */
    public static int getServerPort() {
        // Integer.getInteger falls back to the default when the property is absent or not an
        // integer: "-Dpipeline.serverPort=9000" gives 9000, while "abc" gives 8001.
        return Integer.getInteger("pipeline.serverPort", DEFAULT_SERVER_PORT);
    }

    private Preferences() {
        prefsFile = new File(Constants.pipelineHome(), PREFERENCES_FILE_NAME);
        loadPreferences();
    }

    /**
     * Clears the values and reads them again: defaults first, then the file, if it exists.
     */
    public synchronized void loadPreferences() {
        // Clearing first means a reload drops values that were only set in memory.
        prefs.clear();
        prefs.putAll(getDefaults());
        // With no file, only the defaults apply.
        if (!prefsFile.exists()) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(prefsFile)) {
            // An exception here comes before the copy loop, so none of the file's values apply and
            // the defaults stay.
            p.loadFromXML(in);
            // File values replace defaults key by key, and keys the defaults lack are kept as
            // well.
            for (String key : p.stringPropertyNames()) {
                prefs.put(key, p.getProperty(key));
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Unable to read preferences from " + prefsFile, ex);
        }
    }

    public synchronized void savePreferences() throws IOException {
        Properties p = new Properties();
        // The whole map is stored, defaults included, so a default such as the host name becomes a
        // file value that later loads keep even if the default changes.
        p.putAll(prefs);
        File dir = prefsFile.getParentFile();
        // If the directory cannot be made, the FileOutputStream below fails and the IOException
        // reaches the caller.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(prefsFile)) {
            p.storeToXML(out, null);
        }
    }

    public synchronized String getPref(String key) {
        // Returns null for a key that is neither a default nor in the file.
        return prefs.get(key);
    }

    public synchronized void setPref(String key, String value) {
        // The change stays in memory until savePreferences.
        prefs.put(key, value);
    }

    /** A copy of all values, for the server-preferences requests. */
    public synchronized Map<String, String> getPrefs() {
        // A copy, so callers can change it without touching the live map.
        return new HashMap<String, String>(prefs);
    }

    public synchronized void setPrefs(Map<String, String> values) {
        // Merges the given values; keys not in the argument keep their current values and nothing
        // is removed.
        prefs.putAll(values);
    }

    /**
     * The rules of KEY_DirAccessRestrictions, or null when there are none.
     */
    public List<DirAccessRestriction> getDirAccessRestrictions() {
        String value = getPref(PreferencesConstants.KEY_DirAccessRestrictions);
        // The default "" and whitespace-only text give null, the same as invalid XML; only
        // "<restrictions/>" gives an empty list.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return fromDARXMLString(value);
    }

    /**
     * Reads a "restrictions" element holding DirAccessRestriction.toXML elements; null when the
     * text is not such XML.
     */
    public static List<DirAccessRestriction> fromDARXMLString(String xml) {
        try {
            Document doc = new SAXBuilder().build(new StringReader(xml));
            List<DirAccessRestriction> list = new LinkedList<DirAccessRestriction>();
            // Only "restriction" children are read, and the root element's name is not checked.
            for (Object o : doc.getRootElement().getChildren("restriction")) {
                list.add(DirAccessRestriction.fromXML((Element) o));
            }
            return list;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Invalid directory access restrictions", ex);
            return null;
        }
    }

    public static String toDARXMLString(List<DirAccessRestriction> list) {
        Element root = new Element("restrictions");
        // A null list writes an empty restrictions element, which reads back as an empty list.
        if (list != null) {
            for (DirAccessRestriction dar : list) {
                root.addContent(DirAccessRestriction.toXML(dar));
            }
        }
        return new XMLOutputter().outputString(root);
    }

    /**
     * Reads a "groups" element of "group" elements, each with its caps as attributes and its
     * users as "user" children; null when the text is not such XML.
     */
    public static List<UserGroup> fromUserGroupXML(String xml) {
        try {
            Document doc = new SAXBuilder().build(new StringReader(xml));
            List<UserGroup> list = new LinkedList<UserGroup>();
            for (Object o : doc.getRootElement().getChildren("group")) {
                Element e = (Element) o;
                List<String> users = new LinkedList<String>();
                for (Object u : e.getChildren("user")) {
                    users.add(((Element) u).getText());
                }
                // parseInt on a missing or non-numeric cap throws and makes the whole result null,
                // while parseBoolean on a missing attribute gives false; capForGroup="10" with no
                // capForGroupPercent reads as 10 and false.
                list.add(new UserGroup(e.getAttributeValue("name"),
                        Integer.parseInt(e.getAttributeValue("capForGroup")),
                        Boolean.parseBoolean(e.getAttributeValue("capForGroupPercent")),
                        Boolean.parseBoolean(e.getAttributeValue("capForGroupReserved")),
                        Integer.parseInt(e.getAttributeValue("capPerUser")),
                        Boolean.parseBoolean(e.getAttributeValue("capPerUserPercent")), users));
            }
            return list;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Invalid user groups", ex);
            return null;
        }
    }

    public static String toUserGroupXML(List<UserGroup> list) {
        Element root = new Element("groups");
        if (list != null) {
            for (UserGroup ug : list) {
                Element e = new Element("group");
                // These attribute names match those fromUserGroupXML reads, so the output reads
                // back to the same values.
                e.setAttribute("name", ug.getGroupName());
                e.setAttribute("capForGroup", String.valueOf(ug.getCapForGroup()));
                e.setAttribute("capForGroupPercent", String.valueOf(ug.isCapForGroupPercent()));
                e.setAttribute("capForGroupReserved", String.valueOf(ug.isCapForGroupReserved()));
                e.setAttribute("capPerUser", String.valueOf(ug.getCapPerUser()));
                e.setAttribute("capPerUserPercent", String.valueOf(ug.isCapPerUserPercent()));
                // A null user list writes no user children, which reads back as an empty list.
                if (ug.getUsers() != null) {
                    for (String user : ug.getUsers()) {
                        e.addContent(new Element("user").setText(user));
                    }
                }
                root.addContent(e);
            }
        }
        return new XMLOutputter().outputString(root);
    }

    private static Map<String, String> getDefaults() {
        Map<String, String> d = new HashMap<String, String>();
        String hostname;
        try {
            // If the local host cannot be resolved, the default host name becomes "localhost".
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            hostname = "localhost";
        }
        d.put(PreferencesConstants.KEY_Hostname, hostname);
        // Taken from getServerPort, so the system property also sets this default.
        d.put(PreferencesConstants.KEY_ServerPort, String.valueOf(getServerPort()));
        d.put(PreferencesConstants.KEY_NetworkPacketSize, "65536");
        d.put(PreferencesConstants.KEY_UsePrivilegeEscalation, "false");
        // Follows the JVM's java.io.tmpdir property at load time.
        d.put(PreferencesConstants.KEY_TempFileLocation, System.getProperty("java.io.tmpdir"));

        d.put(PreferencesConstants.KEY_LogFileLocation, Constants.pipelineHome() + "pipeline.log");
        d.put(PreferencesConstants.KEY_EmailerRecipients, "");
        d.put(PreferencesConstants.KEY_EmailerSender, "");
        d.put(PreferencesConstants.KEY_EmailerSMTPHost, "");

        d.put(PreferencesConstants.KEY_PublicKeyLocation, "");
        d.put(PreferencesConstants.KEY_PrivateKeyLocation, "");

        d.put(PreferencesConstants.KEY_GuestsEnabled, "false");
        d.put(PreferencesConstants.KEY_GuestsEnabled_Old, "false");
        d.put(PreferencesConstants.KEY_MappedGuestUser, "");

        d.put(PreferencesConstants.KEY_ServerAdmins, "");
        d.put(PreferencesConstants.KEY_DirAccessRestrictions, "");
        d.put(PreferencesConstants.KEY_ValidationNFSEnabled, "false");
        d.put(PreferencesConstants.KEY_ValidationAllowedPaths, "");

        d.put(PreferencesConstants.KEY_EnableUserManagement, "false");
        d.put(PreferencesConstants.KEY_UserGroupManagement, "");
        d.put(PreferencesConstants.KEY_UserManagementLimitPercent, "50");
        d.put(PreferencesConstants.KEY_UserManagementGuestsCapPercent, "20");
        d.put(PreferencesConstants.KEY_UserManagementGuestLimitPercent, "30");
        d.put(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser, "0");

        // Defaults to the processor count seen when the preferences are loaded.
        d.put(PreferencesConstants.KEY_MaximumThreadPoolSize,
                String.valueOf(Runtime.getRuntime().availableProcessors()));
        d.put(PreferencesConstants.KEY_GridUseArrayJobs, "false");
        d.put(PreferencesConstants.KEY_UseGrid, "false");
        d.put(PreferencesConstants.KEY_GridJobNamePrefix, "PL");
        d.put(PreferencesConstants.KEY_GridComplexResourceAttributes, "");
        d.put(PreferencesConstants.KEY_GridEnableMonitoredJobVerification, "false");
        d.put(PreferencesConstants.KEY_GridLimitNumErroredJobResubmissions, "3");

        d.put(PreferencesConstants.KEY_FailoverCheckIntervalSec, "60");
        d.put(PreferencesConstants.KEY_FailoverRetries, "3");
        d.put(PreferencesConstants.KEY_FailoverAliasInterface, "");
        d.put(PreferencesConstants.KEY_FailoverAliasSubInterfaceNum, "1");
        d.put(PreferencesConstants.KEY_FailoverPostScript, "");

        d.put(PreferencesConstants.KEY_GUIAllowXMLEdit, "false");
        d.put(PreferencesConstants.KEY_EnableLibraryAnimation, "true");
        return d;
    }
}
