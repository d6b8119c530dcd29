/*
 * Answers file-access questions for one username. It asks the directory restrictions of the
 * current preferences on every call.
 */
package security;

import data.PreferencesConstants;

import java.io.Serializable;

import pipeline.Preferences;

import server.util.DirAccessRestriction;

/**
 * What a logged-in user may read on this side of a connection: every path that the directory
 * access restrictions of the preferences do not close to the user.
 */
public class Permission implements Serializable {

    static final long serialVersionUID = 1;

    private final String username;

    public Permission(String username) {
        this.username = username;
    }

    /**
     * Preferences are read on each call, so a changed restriction applies to the next check. The
     * mapped guest user preference is passed along to the restriction test.
     */
    public boolean isFileAllowed(String path) {
        Preferences prefs = Preferences.getPreferences();
        return !DirAccessRestriction.isRestricted(username, path,
                prefs.getPref(PreferencesConstants.KEY_MappedGuestUser), prefs);
    }
}
