/*
 * Models one directory access rule that can be read from or written to an XML element, and decides
 * whether a user may open a directory path. A rule of type "User" confines its listed users to its
 * listed directories. A rule of type "Directory" lets only its listed users into its directories.
 * fromXML and toXML convert between the element and the object; users are either a comma list or a
 * path to a file with one user per line. isRestricted checks the preference rules with Directory
 * rules first, and userMatch resolves the {guests}, {shell} and {noshell} entries.
 */
package server.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jdom.Element;

import pipeline.Preferences;

import util.NativeCalls;

public class DirAccessRestriction {
    /**
     * Type values compared with equals in getDescription, sort and isRestricted. Any other type
     * string gets an empty description, is ignored by isRestricted, and is sorted among the User
     * rules.
     */
    public static String DAR_TYPE_USER = "User";
    public static String DAR_TYPE_DIR = "Directory";
    private String name;
    private String type;
    /**
     * Set only when the users attribute contains a slash; isRestricted then reads users from this
     * file on every call instead of using the users list.
     */
    private String usersFilePath;

    /**
     * Holds either the parsed user names or, when usersFilePath is set, a single entry with that
     * path.
     */
    private List<String> users;
    private List<String> dirs;

    public DirAccessRestriction(String name, String type) {
        this.name = name;
        this.type = type;
        this.users = new LinkedList<String>();
        this.dirs = new LinkedList<String>();
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        if (type.equals(DAR_TYPE_USER))
            return "Specified users can access ONLY specified directories.";
        else if (type.equals(DAR_TYPE_DIR))
            return "Specified directories can be accessed ONLY by specified users.";

        return "";
    }

    public String getUsersFilePath() {
        return usersFilePath;
    }

    public List<String> getUsers() {
        return users;
    }

    public List<String> getDirs() {
        return dirs;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUsersFilePath(String usersFilePath) {
        this.usersFilePath = usersFilePath;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    public void setDirs(List<String> dirs) {
        this.dirs = dirs;
    }

    /**
     * Reads the name, type and users attributes and the element text. Directories come from the
     * text split on commas, with each piece trimmed, so " /data , /tmp" yields ["/data", "/tmp"];
     * an empty text yields one empty string.
     */
    public static DirAccessRestriction fromXML(Element element) {
        String name = element.getAttributeValue("name");
        String type = element.getAttributeValue("type");
        String users = element.getAttributeValue("users");
        String dirs = element.getValue();

        DirAccessRestriction ret = new DirAccessRestriction(name, type);

        // A slash marks a file path; the path is kept in usersFilePath and as the only users
        // entry, and it is not split.
        if (users.contains("/")) {
            ret.setUsersFilePath(users);

            List<String> usersList = new LinkedList<String>();
            usersList.add(users);
            ret.setUsers(usersList);
        } else {
            List<String> usersList = new LinkedList<String>();

            // Example: "a, b,c" becomes ["a", "b", "c"] after trimming.
            for (String s : users.split(",")) {
                usersList.add(s.trim());
            }

            ret.setUsers(usersList);
        }

        List<String> dirList = new LinkedList<String>();

        for (String s : dirs.split(",")) {
            dirList.add(s.trim());
        }

        ret.setDirs(dirList);

        return ret;
    }

    /**
     * Reverses fromXML. A non-empty usersFilePath is written back as the users attribute, so the
     * file reference survives a round trip; otherwise users are joined with commas and no spaces.
     */
    public static Element toXML(DirAccessRestriction dar) {
        Element darElement = new Element("restriction");
        darElement.setAttribute("name", dar.name);
        darElement.setAttribute("type", dar.type);

        StringBuilder sb = new StringBuilder();

        if (dar.usersFilePath != null && !dar.usersFilePath.isEmpty()) {
            darElement.setAttribute("users", dar.usersFilePath);
        } else {
            for (String s : dar.users) {
                // The comma goes only between items, so ["a", "b"] becomes "a,b".
                if (sb.length() > 0) {
                    sb.append(",");
                }

                sb.append(s);
            }

            darElement.setAttribute("users", sb.toString());
        }

        // A fresh builder keeps the users text out of the directories text.
        sb = new StringBuilder();

        for (String s : dar.dirs) {
            if (sb.length() > 0) {
                sb.append(",");
            }

            sb.append(s);
        }

        darElement.addContent(sb.toString());

        return darElement;
    }

    /**
     * Sort list in directory - user order
     */
    private static List<DirAccessRestriction> sort( List<DirAccessRestriction> orig ) {
        // Null in gives null out, which isRestricted treats as no restrictions.
        if ( orig == null ) {
            return null;
        }

        List<DirAccessRestriction> dirList = new LinkedList<DirAccessRestriction>();
        List<DirAccessRestriction> userList = new LinkedList<DirAccessRestriction>();

        // Stable partition: Directory rules come first in their original order, and every other
        // type follows in its own order. A Directory match in isRestricted therefore decides
        // before any User rule is looked at.
        for ( DirAccessRestriction dar : orig ) {
            if ( dar.getType().equals( DirAccessRestriction.DAR_TYPE_DIR ) ) {
                dirList.add(dar);
            } else {
                userList.add(dar);
            }
        }

        List<DirAccessRestriction> ret = new LinkedList<DirAccessRestriction>();
        ret.addAll(dirList);
        ret.addAll(userList);
        return ret;
    }

    /**
     * This static method is used to verify if access to a given directory path, by the specified
     * username is allowed based on the given preferences.
     * 
     * @param username
     *          Username to check
     * @param dirPath
     *          Directory path
     * @return
     *          isRestricted - true if user should never have access to the directory. false
     *          otherwise.
     */
    public static boolean isRestricted(String username, String dirPath, String mappedGuestUser,
            Preferences prefs) {
        // get preferences
        List<DirAccessRestriction> restrictions = sort(
                prefs.getDirAccessRestrictions());

        // When no restrictions are configured, access is allowed.
        if (restrictions == null) {
            return false;
        }

        // A trailing separator makes prefix tests match whole path components. With the rule dir
        // "/data/", the path "/data2" becomes "/data2/" and does not match, while "/data" becomes
        // "/data/" and does.
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }

        // Becomes true only when a User rule lists this user and none of its directories holds the
        // path; a later User rule that allows the path still returns false first.
        boolean ret = false;

        // iterate through the dar list and verify if username or dirPath exists
        // in either of them.
        for (DirAccessRestriction restriction : restrictions) {
            String usersFilePath = restriction.getUsersFilePath();
            List<String> users = new LinkedList<String>();

            // The users file is read again for each rule on every call. If reading fails, the
            // trace is printed and the list stays empty, so userMatch finds no user for this rule.
            if (usersFilePath != null) {
                try {
                    List<String> lines = FileUtils.readLines(new File(
                            usersFilePath));

                    for (String line : lines) {
                        users.add(line.trim());
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                users.addAll(restriction.getUsers());
            }

            String type = restriction.getType();
            List<String> dirs = restriction.getDirs();

            // Directory rule: the first listed directory that is a prefix of the path decides at
            // once, and the path is restricted unless the user is listed. Paths outside its
            // directories fall through to the next rule.
            if (type.equals(DirAccessRestriction.DAR_TYPE_DIR)) {
                for (String dir : dirs) {
                    dir = dir.trim();

                    if (!dir.endsWith(File.separator)) {
                        dir = dir + File.separator;
                    }

                    if (dirPath.startsWith(dir)) {
                        return !userMatch(users, username, mappedGuestUser);
                    }
                }
            } else if (type.equals(DirAccessRestriction.DAR_TYPE_USER)) {
                // User rule: applies only to listed users. A path under any of its directories is
                // allowed at once; otherwise the user is marked restricted and the loop goes on.
                // Example: dirs ["/data"] and path "/tmp" gives "/tmp/", which does not start with
                // "/data/", so ret becomes true.
                if (userMatch(users, username, mappedGuestUser)) {
                    for (String dir : dirs) {
                        dir = dir.trim();

                        if (!dir.endsWith(File.separator)) {
                            dir = dir + File.separator;
                        }

                        // directory path exists in allowed directory list.
                        if (dirPath.startsWith(dir)) {
                            return false;
                        }
                    }

                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Decides whether a user list covers username. A guest, meaning username equals a non-null
     * mappedGuestUser, matches only through {guests}, never by name or shell entries.
     */
    private static boolean userMatch(List<String> users, String username,
            String mappedGuestUser) {

        if ((mappedGuestUser != null) && mappedGuestUser.equals(username)) {
            return users.contains("{guests}");
        }

        // An exact name match wins. A list holding both {shell} and {noshell} matches every
        // non-guest user without any lookup.
        if (users.contains(username)) {
            return true;
        } else if (users.contains("{shell}") && users.contains("{noshell}")) {
            return true;
        } else if (users.contains("{shell}") || users.contains("{noshell}")) {
            // With exactly one of the two placeholders, the account's passwd entry from ypcat
            // decides. An IOException leaves matched false.
            boolean matched = false;
            Process p = null;

            try {
                // username is passed as a positional parameter so the shell never parses it
                String[] cmd = new String[5];
                cmd[0] = "/bin/sh";
                cmd[1] = "-c";
                // grep -E anchors at the start of the line and ends at the colon after the name
                // field, so user "ab" does not match an entry for "abc".
                cmd[2] = "ypcat passwd | grep -E \"^$1:\"";
                cmd[3] = "sh";
                cmd[4] = username;

                p = Runtime.getRuntime().exec(cmd);

                BufferedReader stdInput = new BufferedReader(new InputStreamReader(
                        p.getInputStream()));
                // Only the first output line is inspected, and no line means no match. An entry
                // counts as a no-shell account when that text contains "/dev/null". stdInput reads
                // the process output and is closed after use.
                String s = stdInput.readLine();

                if (s == null) {
                    matched = false;
                } else if (users.contains("{shell}")) {
                    matched = !s.contains("/dev/null");
                } else {
                    matched = s.contains("/dev/null");
                }

                stdInput.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // The process is passed to NativeCalls in the finally block, so this also happens
                // when reading throws.
                if (p != null) {
                    NativeCalls.releaseProcess(p);
                }
            }

            return matched;
        } else {
            return false;
        }
    }
}
