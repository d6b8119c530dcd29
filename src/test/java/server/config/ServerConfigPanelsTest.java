package server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.PreferencesConstants;

import execution.userManagement.UserGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import pipeline.Preferences;

import server.util.DirAccessRestriction;

/**
 * The configuration tool's tabs on one preferences map, as its frame runs them: load, check,
 * save. Only panels are made, no window, so it runs headless.
 */
public class ServerConfigPanelsTest {

    @BeforeClass
    public static void headless() {
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    public void savingTheTabsKeepsWhatWasLoaded() {
        DirAccessRestriction dar = new DirAccessRestriction("lab", DirAccessRestriction.DAR_TYPE_DIR);
        dar.setUsers(new LinkedList<String>(Arrays.asList("bob", "{guests}")));
        dar.setDirs(new LinkedList<String>(Arrays.asList("/data/lab")));
        List<UserGroup> groups = new LinkedList<UserGroup>();
        groups.add(new UserGroup("research", 5, false, true, 40, true, new LinkedList<String>(Arrays.asList("carol", "dave"))));

        Map<String, String> prefs = new HashMap<String, String>();
        prefs.put(PreferencesConstants.KEY_ServerPort, "9123");
        prefs.put(PreferencesConstants.KEY_MaximumThreadPoolSize, "12");
        prefs.put(PreferencesConstants.KEY_UsePrivilegeEscalation, "true");
        prefs.put(PreferencesConstants.KEY_ServerAdmins, "alice");
        prefs.put(PreferencesConstants.KEY_GuestsEnabled, "true");
        prefs.put(PreferencesConstants.KEY_MappedGuestUser, "guestrun");
        prefs.put(PreferencesConstants.KEY_DirAccessRestrictions, Preferences.toDARXMLString(Arrays.asList(dar)));
        prefs.put(PreferencesConstants.KEY_EnableUserManagement, "true");
        prefs.put(PreferencesConstants.KEY_UserGroupManagement, Preferences.toUserGroupXML(groups));

        GeneralPanel general = new GeneralPanel(prefs);
        AccessPanel access = new AccessPanel(null, prefs);
        access.tabActivated(general);
        assertTrue(general.preSavePreferences());
        assertTrue(access.preSavePreferences());
        general.savePreferences();
        access.savePreferences();

        assertEquals("9123", prefs.get(PreferencesConstants.KEY_ServerPort));
        assertEquals("12", prefs.get(PreferencesConstants.KEY_MaximumThreadPoolSize));
        assertEquals("true", prefs.get(PreferencesConstants.KEY_UsePrivilegeEscalation));
        assertEquals("guestrun", prefs.get(PreferencesConstants.KEY_MappedGuestUser));

        List<DirAccessRestriction> dars = Preferences.fromDARXMLString(prefs.get(PreferencesConstants.KEY_DirAccessRestrictions));
        assertEquals(1, dars.size());
        assertEquals("lab", dars.get(0).getName());
        assertEquals(DirAccessRestriction.DAR_TYPE_DIR, dars.get(0).getType());
        assertEquals(Arrays.asList("bob", "{guests}"), dars.get(0).getUsers());
        assertEquals(Arrays.asList("/data/lab"), dars.get(0).getDirs());

        // the Guests group is added to the stored groups
        List<UserGroup> saved = Preferences.fromUserGroupXML(prefs.get(PreferencesConstants.KEY_UserGroupManagement));
        assertEquals(2, saved.size());
        UserGroup research = saved.get(0);
        assertEquals("research", research.getGroupName());
        assertEquals(5, research.getCapForGroup());
        assertTrue(research.isCapForGroupReserved());
        assertEquals(40, research.getCapPerUser());
        assertEquals(Arrays.asList("carol", "dave"), research.getUsers());
        assertEquals("Guests", saved.get(1).getGroupName());
    }
}
