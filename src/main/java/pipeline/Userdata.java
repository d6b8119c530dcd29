/*
 * Keeps one process-wide store of the user's settings: connections, free key/value strings and the
 * last version run, mirrored to an XML file. getUserdata creates the instance lazily, and the
 * constructor loads the file once. Every mutator changes memory and then calls save, which
 * rewrites the whole file from the in-memory state. All public methods synchronize on the
 * instance, so a save never interleaves with another change. Load and save failures are only
 * logged: a load that fails halfway keeps whatever it had already read, and a failed save leaves
 * memory changed.
 */
package pipeline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import network.ConnectionInfo;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The user's own data on this machine: saved connections, window geometry and other values, and
 * the version last run. Kept in userdata.xml under Constants.pipelineHome(); every change is
 * saved at once.
 */
public final class Userdata implements AbstractUserdata {

    private static final Logger logger = Logger.getLogger(Userdata.class.getName());
    public static final String USERDATA_FILE_NAME = "userdata.xml";

    private static Userdata singleton = null;

    private final File file;
    private final List<ConnectionInfo> connections = new LinkedList<ConnectionInfo>();
    private final Map<String, String> data = new HashMap<String, String>();
    private String recentVersion = null;

    /**
     * The first call builds the instance under the class lock and reads the file, so
     * Constants.pipelineHome() must give the right directory by then.
     */
    public static synchronized Userdata getUserdata() {
        if (singleton == null) {
            singleton = new Userdata(new File(Constants.pipelineHome(), USERDATA_FILE_NAME));
        }
        return singleton;
    }

    /**
     * Package-private, so code in this package can build one on any file. The file is read at
     * once.
     */
    Userdata(File file) {
        this.file = file;
        load();
    }

    @Override
    public synchronized List<ConnectionInfo> getConnections() {
        // Returns the internal list itself, not a copy. Changes made through it, or to its
        // elements, reach disk only when a saving method such as updateConnection runs next.
        return connections;
    }

    public synchronized void addConnection(ConnectionInfo ci) {
        // Duplicates are not checked, so the same object added twice is written twice.
        connections.add(ci);
        save();
    }

    /** Saves the connections after one of them was edited in place. */
    public synchronized void updateConnection() {
        save();
    }

    /**
     * ci is changed in place. Only connections in the list are ever written by save.
     */
    public synchronized void updateConnectionInfoUsername(ConnectionInfo ci, String username) {
        ci.username = username;
        save();
    }

    /** Remembers the password that ci holds. */
    public synchronized void rememberConnectionPassword(ConnectionInfo ci) {
        // Setting hasPassword makes save write ci.password, so the password must already be set on
        // ci.
        ci.hasPassword = true;
        save();
    }

    /** Sets the send-usage-statistics flag of each connection named in the map. */
    public synchronized void updateConnectionInfoSendUsageStats(Map<String, Boolean> flags) {
        // Names that match no connection are ignored, and connections missing from the map keep
        // their flag. Two connections with the same name both get it.
        for (ConnectionInfo ci : connections) {
            Boolean flag = flags.get(ci.name);
            if (flag != null) {
                ci.sendUsageStats = flag;
            }
        }
        save();
    }

    public synchronized String getData(String key) {
        return data.get(key);
    }

    public synchronized void setData(String key, String value) {
        // A null value is written as an empty value attribute, so after a reload getData returns
        // "" rather than null.
        data.put(key, value);
        save();
    }

    public synchronized void setRecentVersion(String version) {
        // A null version drops the recentVersion element on the next save.
        recentVersion = version;
        save();
    }

    private void load() {
        // A missing file means starting empty. No file exists until the first save.
        if (!file.exists()) {
            return;
        }
        try {
            Element root = new SAXBuilder().build(file).getRootElement();
            for (Object o : root.getChildren("connection")) {
                Element e = (Element) o;
                ConnectionInfo ci = new ConnectionInfo();
                // Missing attributes read as "". A missing hasPassword parses as false, and the
                // password is read only when hasPassword is true.
                ci.name = e.getAttributeValue("name", "");
                ci.address = e.getAttributeValue("address", "");
                ci.username = e.getAttributeValue("username", "");
                ci.hasPassword = Boolean.parseBoolean(e.getAttributeValue("hasPassword"));
                ci.password = ci.hasPassword ? e.getAttributeValue("password", "") : "";
                // Boolean.valueOf gives false for a missing attribute, so the flag is false, not
                // null, after a load.
                ci.sendUsageStats = Boolean.valueOf(e.getAttributeValue("sendUsageStats"));
                connections.add(ci);
            }
            for (Object o : root.getChildren("data")) {
                Element e = (Element) o;
                // For a repeated key the later element wins.
                data.put(e.getAttributeValue("key"), e.getAttributeValue("value"));
            }
            // getChildText gives null when the element is absent, so recentVersion stays null.
            recentVersion = root.getChildText("recentVersion");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read user data from " + file, ex);
        }
    }

    private void save() {
        // The document is rebuilt entirely from memory each time. Elements of the old file that
        // this class does not read are not kept.
        Element root = new Element("userdata");
        for (ConnectionInfo ci : connections) {
            Element e = new Element("connection");
            e.setAttribute("name", nonNull(ci.name));
            e.setAttribute("address", nonNull(ci.address));
            e.setAttribute("username", nonNull(ci.username));
            e.setAttribute("hasPassword", String.valueOf(ci.hasPassword));
            // Only a remembered password is written.
            if (ci.hasPassword) {
                e.setAttribute("password", nonNull(ci.password));
            }
            // A null flag is written as false.
            e.setAttribute("sendUsageStats", String.valueOf(Boolean.TRUE.equals(ci.sendUsageStats)));
            root.addContent(e);
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            Element e = new Element("data");
            e.setAttribute("key", entry.getKey());
            e.setAttribute("value", nonNull(entry.getValue()));
            root.addContent(e);
        }
        // Left out when null, so a later load reads it back as null.
        if (recentVersion != null) {
            root.addContent(new Element("recentVersion").setText(recentVersion));
        }
        File dir = file.getParentFile();
        // Creates missing parent directories so the first save into a new home directory can open
        // the file.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // The FileOutputStream has already created or truncated the file. These calls take
            // read permission from everyone and give it back to the owner only, before any content
            // is written.
            file.setReadable(false, false);
            file.setReadable(true, true);
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Unable to save user data to " + file, ex);
        }
    }

    /**
     * Every attribute gets a value. Load reads these empty values back as "", not null.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
