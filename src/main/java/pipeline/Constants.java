/*
 * Gathers process-wide settings: interface class names, operating-system flags read once from
 * system properties, server jar paths, service key names, web locations and version numbers. A
 * static block fills in the pipeline.interface, Web Start, try-it-now and guest properties when
 * they are unset, and computes the build-dependent version string. The is* methods compare
 * pipeline.interface against the class-name constants, and pipelineInterface turns that into a
 * display name. The remaining helpers derive locations from the OS flags and the running location:
 * the per-user settings directory, the install directory, its required library files and the PATH
 * entries.
 */
package pipeline;

import data.PreferencesConstants;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;
import java.util.LinkedList;
import java.util.List;

public class Constants {

    // Interface-type constants
    public static final String gui = "ui.gui.GUIManager";
    /**
     * These class names are the values pipeline.interface holds, and each is* check compares the
     * property to one of them by exact string.
     */
    public static final String serverUtil = "server.terminal.gui.Main";
    public static final String serverConfig = "server.config.Main";
    public static final String server = "server.ServerManager";
    public static final String cli = "ui.cli.CLIManager";
    public static final String webInterface = "ui.web.WIManager";

    // OS Constants
    public static final String OSName = System.getProperty("os.name").toLowerCase().trim();
    public static final String OSVersion = System.getProperty("os.version");
    public static final String HomeDir = System.getProperty("user.home");
    public static final String UserName = System.getProperty("user.name");
    /**
     * The OS flags are computed once at class load from os.name, lowercased and trimmed, so a
     * reported name such as Mac OS X matches the lower-case prefix here.
     */
    public static final boolean isOSX = OSName.startsWith("mac os x");
    public static final boolean isTiger = isOSX && OSVersion.startsWith("10.4");
    /**
     * isLeopard covers versions starting with 10.5 or 10.6, so a 10.6.8 system counts as Leopard
     * and not as Tiger.
     */
    public static final boolean isLeopard = isOSX && (OSVersion.startsWith("10.5") || OSVersion.startsWith("10.6"));
    public static final boolean isLinux = OSName.startsWith("linux");
    public static final boolean isSolaris = OSName.startsWith("sunos");
    public static final boolean isVista = OSName.startsWith("windows vista");
    public static final boolean isWinSeven = OSName.startsWith("windows 7");
    public static final boolean isWinEight = OSName.startsWith("windows 8");
    public static final boolean isWinTen = OSName.startsWith("windows 10");
    /**
     * isWinNewer groups Vista through Windows 10. isWindows below is also true for those, so
     * pipelineHome tests isWinNewer first.
     */
    public static final boolean isWinNewer = isVista || isWinSeven || isWinEight || isWinTen;
    public static final boolean isWindows = OSName.startsWith("windows");
    
    // Pipeline Server Paths
    public static final String serverJavaPath = "/usr/local/java/bin/java";
    public static final String serverIdaGetJarPath = "idaget/IDAGet.jar";
    public static final String serverSmartlineJarPath = "smartline/Smartline.jar";
    public static final String serverXnatGetJarPath = "xnat/XNATGet.jar";
    public static final String serverXnatCreateUSJarPath = "xnat/xdat-createUserSession-1.jar";
    public static final String serverXnatCreateUSJarPathDefault = "/usr/local/loniJars/someuser/xnat/xdat-createUserSession-1.jar";
    public static final String serverNdarGetJarPath = "ndar/NDARGet.jar";
    public static final String serverCloudStorageJarPath = "cloudstorage/CloudStorageUtil.jar"; 
    public static final String utilitiesPackageName = "Pipeline Utilities";
    /**
     * Left non-final and given its value in the static block below.
     */
    public static String tryItNowServer;
    
    // Dropbox Constants
    public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    // Constant Strings
    public static final String DROPBOX_KEY_STRING = "DROPBOX_KEY";
    public static final String DROPBOX_SECRET_STRING = "DROPBOX_SECRET";
    public static final String AMAZON_KEY_STRING = "AMAZON_KEY";
    public static final String AMAZON_SECRET_STRING = "AMAZON_SECRET";
    public static final String BOX_TOKEN_STRING = "BOX_TOKEN";
    public static final String NDAR_KEY_STRING = "NDAR_KEY";
    public static final String NDAR_SECRET_STRING = "NDAR_SECRET";
    public static final String NDAR_SECRET_PASS_STRING = "YOUR_NDAR_SECRET_PASS";
    
    // Max number of allowed cardinality
    public static final int MAX_ALLOWED_CARDINALITY = 3000;

    // URL Constants
    public static final String SUPPORT_EMAIL = "support@lab.example";
    public static final String SOFTWARE_PAGE_URL = "http://www.lab.example/Software/";
    public static final String FACEBOOK_PAGE_URL = "http://www.facebook.com/pages/Example-Page/100000000000000";
    public static final String TWITTER_PAGE_URL = "http://twitter.com/exampleapp";
    public static final String FORUM_URL = "http://forum.lab.example";
    public static final String WEB_ROOT_URL = "http://app.lab.example";
    /**
     * Each web location below appends a path to FILES_ROOT_URL, which itself extends WEB_ROOT_URL,
     * so changing the root moves them all.
     */
    public static final String FILES_ROOT_URL = WEB_ROOT_URL + "/files";
    public static final String DPS_ROOT_URL = FILES_ROOT_URL + "/dps";
    public static final String IDA_UTILS_URL = "https://ida.lab.example/ida/collection";
    public static final String defaultAppCastLocation = FILES_ROOT_URL + "/pipelineAppCast.xml";
    public static final String defaultAppCastBetaLocation = FILES_ROOT_URL + "/pipelineAppCastBeta.xml";
    public static final String defaultServerAppCastLocation = FILES_ROOT_URL + "/pipelineAppCastDPS.xml";
    public static final String toolsURL = FILES_ROOT_URL + "/tools/tools.zip";
    public static final String toolsMD5URL = FILES_ROOT_URL + "/tools/tools.md5";

    // Pipeline version numbers
    public static final int majorReleaseNumber = 6;
    public static final int minorReleaseNumber = 3;
    public static final int pointReleaseNumber = 0;
    /**
     * Holds only the major and minor numbers, giving 6.3; pointReleaseNumber is not part of it.
     */
    public static final String pipelineVersion = majorReleaseNumber + "." + minorReleaseNumber;
    /**
     * A blank final, assigned once in the static block from SVNRecordsReader.readBuildNumber with
     * a path relative to the working directory.
     */
    public static final int buildNumber;
    public static final int systemVersion = 113;
    public static final int libraryDBVersion = 8;
    /**
     * Also assigned in the static block, after buildNumber; with build number 42 it reads 6.3
     * (113.8.42).
     */
    public static final String completeVersion;
    public static final String copyrightText = "2016 Example Laboratory";

    public static final String PipelineProtocol = "pipeline";
    
    /**
     * Display names returned by pipelineInterface; isWebInterface(String) compares a given name
     * against INTERFACE_WEB.
     */
    public static final String INTERFACE_CLI = "Client CLI";
    public static final String INTERFACE_SERVER = "Server";
    public static final String INTERFACE_TERMINAL = "Server Terminal";
    public static final String INTERFACE_WEB = "Web Interface";
    public static final String INTERFACE_GUI = "Client";

    static {
        // Each property is set only when absent, so a value given with -D or set before this class
        // loads is kept. Without one, the process counts as a server.
        if (System.getProperty("pipeline.interface") == null) {
            System.setProperty("pipeline.interface", server);
        }

        if (System.getProperty("pipeline.isWebStart") == null) {
            System.setProperty("pipeline.isWebStart", "false");
        }

        if (System.getProperty("pipeline.isTryItNow") == null) {
            System.setProperty("pipeline.isTryItNow", "false");
        }

        if (System.getProperty("pipeline.guestsEnabled") == null) {
            System.setProperty("pipeline.guestsEnabled", "false");
        }

        tryItNowServer = "demo.lab.example";
        // buildNumber must be assigned before completeVersion, which embeds it; both are blank
        // finals and each gets exactly one assignment here.
        buildNumber = SVNRecordsReader.readBuildNumber("./");
        completeVersion = pipelineVersion + " (" + systemVersion + "." + libraryDBVersion + "." + buildNumber + ")";
    }

    /**
     * A guest name is guest- plus exactly eight more characters, fourteen in all. So
     * guest-ab12cd34 passes, while guest-1 and null do not.
     */
    public static boolean isGuestUsername(String username) {
        if (username != null && username.startsWith("guest-") && username.length() == 14) {
            return true;
        }
        return false;
    }

    /**
     * The name is swapped for the mapped-guest preference only when three things hold. Guests must
     * be enabled under the current or the old key, privilege escalation must be on, and the mapped
     * name must be non-empty. In every other case, and on any exception while reading preferences,
     * the given name comes back unchanged.
     */
    public static String getMappedUser(String username) {
        try {
            Preferences prefs = Preferences.getPreferences();
            String tryitnowUser = prefs.getPref(PreferencesConstants.KEY_MappedGuestUser);

            if (Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_GuestsEnabled))
                    || Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_GuestsEnabled_Old))) {

                if (Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_UsePrivilegeEscalation))
                        && !tryitnowUser.isEmpty()) {
                    if (isGuestUsername(username)) {
                        username = tryitnowUser;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return username;
    }

    /**
     * These checks read pipeline.interface on every call; the static block gives it a value when
     * the class loads.
     */
    public static boolean isServer() {
        return System.getProperty("pipeline.interface").equals(server);
    }

    public static boolean isGUI() {
        return System.getProperty("pipeline.interface").equals(gui);
    }

    public static boolean isCLI() {
        return System.getProperty("pipeline.interface").equals(cli);
    }
    
    public static boolean isWebInterface() {
        return System.getProperty("pipeline.interface").equals(webInterface);
    }

    /**
     * Unlike the overload without arguments, this compares a display name, not a class name, and
     * returns false for null.
     */
    public static boolean isWebInterface(String clientInterface) {
        return INTERFACE_WEB.equals(clientInterface);
    }

    public static boolean isServerTerminal() {
        return System.getProperty("pipeline.interface").equals(serverUtil);
    }

    public static boolean isWebStart() {
        return System.getProperty("pipeline.isWebStart").equals("true");
    }

    /**
     * True when either the try-it-now or the guests property is exactly true; both default to
     * false in the static block.
     */
    public static boolean guestsEnabled() {
        return System.getProperty("pipeline.isTryItNow").equals("true")
                || System.getProperty("pipeline.guestsEnabled").equals("true");
    }
    
    /**
     * The server terminal is tested before the server. Any value not matched, including the GUI
     * class name, falls through to INTERFACE_GUI.
     */
    public static String pipelineInterface() {
        String pli = "";
        if (isServerTerminal()) {
            pli = INTERFACE_TERMINAL;
        } else if (isServer()) {
            pli = INTERFACE_SERVER;
        } else if (isCLI()) {
            pli = INTERFACE_CLI;
        } else if(isWebInterface()) {
            pli = INTERFACE_WEB;
        } else {
            pli = INTERFACE_GUI;
        }
        return pli;
    }

    // Returned path includes full path and ends with separator 
    public static String pipelineHome() {
        // On Linux with home /home/u this builds /home/u/.pipeline/, and on macOS the home plus
        // Library/Preferences/Pipeline/. A server adds its port as one more directory, for example
        // /home/u/.pipeline/8001/.
        StringBuilder homePath = new StringBuilder();
        homePath.append(HomeDir);
        homePath.append(File.separator);
        if (isOSX) {
            homePath.append("Library");
            homePath.append(File.separator);
            homePath.append("Preferences");
        } else if (isWinNewer) {
            homePath.append("AppData");
            homePath.append(File.separator);
            homePath.append("Local");
            homePath.append(File.separator);
            homePath.append("LONI");
        } else if (isWindows) {
            homePath.append("Application Data");
            homePath.append(File.separator);
            homePath.append("LONI");
            homePath.append(File.separator);
        }

        // Linux and Solaris use a hidden .pipeline directory directly under the base; other
        // systems get a separator and then Pipeline.
        if (isLinux || isSolaris) {
            homePath.append(".pipeline");
        } else {
            homePath.append(File.separator);
            homePath.append("Pipeline");
        }

        // Each server port gets its own settings directory.
        if (isServer()) {
            homePath.append(File.separator);
            homePath.append(Preferences.getServerPort());
        }

        homePath.append(File.separator);
        return homePath.toString();
    }

    /**
     * The first entry is the lib directory itself, followed by the library jars expected inside
     * it, all under pipelineRunningPath.
     */
    public static List<String> pipelineNeedsFiles() {
        List<String> files = new LinkedList<String>();

        String runningPath = pipelineRunningPath() + File.separator;
        String libPath = "lib" + File.separator;

        files.add(runningPath + libPath);
        files.add(runningPath + libPath + "jfreechart-1.0.13.jar");
        files.add(runningPath + libPath + "jcommon-1.0.16.jar");
        files.add(runningPath + libPath + "FiletoProvenance_11Sep2007.jar");
        files.add(runningPath + libPath + "hsqldb.jar");
        files.add(runningPath + libPath + "jdom.jar");
        files.add(runningPath + libPath + "loniIdaBroker_21Apr2016.jar");
        files.add(runningPath + libPath + "javax.mail.jar");
        files.add(runningPath + libPath + "xom-1.1.jar");

        return files;
    }

    public static String javaHomeDir() {
        // The bin directory of the running Java installation, with no trailing separator.
        return System.getProperty("java.home") + File.separator + "bin";
    }

    /**
     * Outside a jar this is the working directory; from a jar it is the directory holding the jar,
     * taken from the code source URL path. For /opt/my%20app/Pipeline.jar, the text after the last
     * slash is dropped and %20 becomes a space, giving /opt/my app; other percent escapes stay
     * encoded. The result is null if there is no code source or an exception occurs.
     */
    public static String pipelineRunningPath() {
        String path = null;

        if (!runningFromJar()) {
            path = System.getProperty("user.dir");
        } else {
            try {
                Class clazz = Class.forName(Constants.class.getName());
                CodeSource source = clazz.getProtectionDomain().getCodeSource();

                if (source != null) {
                    URL location = source.getLocation();
                    path = location.getPath(); // Strip out file:\ prefix

                    path = path.substring(0, path.lastIndexOf("/"));
                    path = path.replaceAll("%20", " ");
                }
            } catch (Exception e) {
            }
        }
        return path;
    }

    /**
     * Web Start counts as not running from a jar. Otherwise the URL of this class file is checked,
     * and only a jar: URL means a jar.
     */
    public static boolean runningFromJar() {
        if (isWebStart()) {
            return false;
        }

        String resource = ClassLoader.getSystemClassLoader().getResource("pipeline/Constants.class").toString();
        if (resource.startsWith("jar")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Joins the trimmed PATH, Path and path variables and splits them on ; on Windows or :
     * elsewhere. Blank entries are dropped and each entry ends with a separator, so /usr/bin:/bin
     * becomes /usr/bin/ and /bin/.
     */
    public static List<String> getEnvPathList() {
        List<String> envpathlist = new LinkedList<String>();
        String env_paths = "";
        String paths = System.getenv("PATH");
        if (paths != null && paths.trim().length() > 0) {
            env_paths += paths.trim();
        }
        paths = System.getenv("Path");
        if (paths != null && paths.trim().length() > 0) {
            env_paths += paths.trim();
        }
        paths = System.getenv("path");
        if (paths != null && paths.trim().length() > 0) {
            env_paths += paths.trim();
        }
        String itemsep = ":";
        if (Constants.isWindows) {
            itemsep = ";";
        }
        for (String path : env_paths.split(itemsep)) {
            if(path == null || path.trim().length() == 0) {
                continue;
            }
            if(!path.endsWith(File.separator)) {
                path += File.separator;
            }
            envpathlist.add(path);
        }
        return envpathlist;
    }

    /**
     * Uses the simple class name as the help subject, so an instance of a.b.Foo gives subject Foo;
     * o must not be null.
     */
    public static String getHelpURL(Object o) {
        return getHelpURLString(o.getClass().getSimpleName());
    }

    public static String getHelpURLString(String subject) {
        String url = FILES_ROOT_URL + "/help/redirect.php?subject=" + subject;
        return url;
    }

    public static final String DiskImageMounter = "/System/Library/CoreServices/DiskImageMounter.app/Contents/MacOS/DiskImageMounter";

    // Regular expression to test valid urls
    public static final String REGEX_VALID_URL = "((((ht|f)tp(s?))\\://){1}\\S+)";
    
    /**
     * Any java.version not starting with 1., such as 11 or 17, counts as 6 or above. 1.x versions
     * are compared as strings, so 1.5.0_22 is below 1.6 and 1.8.0_292 is above.
     */
    public static boolean isJava6OrAbove() {
        String version = System.getProperty("java.version");
        if(!version.startsWith("1.") || version.compareTo("1.6") >= 0) {
        	return true;
        } else {
        	return false;
        }
    }
}
