package pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import data.PreferencesConstants;
import execution.userManagement.UserGroup;
import server.util.DirAccessRestriction;

public class PreferencesTest {

    @BeforeClass
    public static void tempHome() throws Exception {
        // Takes effect only if Constants is not loaded yet; its home is read once.
        System.setProperty("user.home", Files.createTempDirectory("pl-home").toString());
    }

    @After
    public void backToDefaults() {
        new File(Constants.pipelineHome(), Preferences.PREFERENCES_FILE_NAME).delete();
        Preferences.getPreferences().loadPreferences();
    }

    @Test
    public void savedValueIsReadBackByNewLoad() throws Exception {
        Preferences prefs = Preferences.getPreferences();
        prefs.setPref(PreferencesConstants.KEY_TempFileLocation, "/data/scratch");
        prefs.setPref(PreferencesConstants.KEY_MappedGuestUser, "guestuser");
        prefs.savePreferences();
        assertTrue(new File(Constants.pipelineHome(), Preferences.PREFERENCES_FILE_NAME).isFile());

        prefs.setPref(PreferencesConstants.KEY_TempFileLocation, "changed, not saved");
        prefs.loadPreferences();
        assertEquals("/data/scratch", prefs.getPref(PreferencesConstants.KEY_TempFileLocation));
        assertEquals("guestuser", prefs.getPref(PreferencesConstants.KEY_MappedGuestUser));
        // Keys not in the file keep their defaults.
        assertEquals(Constants.pipelineHome() + "pipeline.log",
                prefs.getPref(PreferencesConstants.KEY_LogFileLocation));
    }

    @Test
    public void everyKeyHasADefaultAndNumbersParse() throws Exception {
        Preferences prefs = Preferences.getPreferences();
        for (Field f : PreferencesConstants.class.getFields()) {
            assertNotNull(f.getName(), prefs.getPref((String) f.get(null)));
        }
        for (String key : new String[] {PreferencesConstants.KEY_NetworkPacketSize,
                PreferencesConstants.KEY_ServerPort, PreferencesConstants.KEY_MaximumThreadPoolSize,
                PreferencesConstants.KEY_FailoverCheckIntervalSec, PreferencesConstants.KEY_FailoverRetries,
                PreferencesConstants.KEY_UserManagementLimitPercent}) {
            Integer.parseInt(prefs.getPref(key));
        }
        Byte.parseByte(prefs.getPref(PreferencesConstants.KEY_GridLimitNumErroredJobResubmissions));
        assertEquals(String.valueOf(Preferences.getServerPort()),
                prefs.getPref(PreferencesConstants.KEY_ServerPort));
        assertEquals("", prefs.getPref(PreferencesConstants.KEY_MappedGuestUser));
        assertEquals(Constants.pipelineHome() + "pipeline.log",
                prefs.getPref(PreferencesConstants.KEY_LogFileLocation));
    }

    @Test
    public void accessRulesAndUserGroupsSurviveTheirXML() {
        Preferences prefs = Preferences.getPreferences();
        assertNull(prefs.getDirAccessRestrictions());
        assertFalse(DirAccessRestriction.isRestricted("bob", "/data/private/x", "", prefs));

        DirAccessRestriction dar = new DirAccessRestriction("private", DirAccessRestriction.DAR_TYPE_DIR);
        dar.setUsers(new LinkedList<String>(Arrays.asList("alice")));
        dar.setDirs(new LinkedList<String>(Arrays.asList("/data/private")));
        prefs.setPref(PreferencesConstants.KEY_DirAccessRestrictions,
                Preferences.toDARXMLString(Arrays.asList(dar)));
        assertTrue(DirAccessRestriction.isRestricted("bob", "/data/private/x", "", prefs));
        assertFalse(DirAccessRestriction.isRestricted("alice", "/data/private/x", "", prefs));

        UserGroup group = new UserGroup("lab", 40, true, true, 5, false,
                new LinkedList<String>(Arrays.asList("alice", "bob")));
        List<UserGroup> back = Preferences.fromUserGroupXML(Preferences.toUserGroupXML(Arrays.asList(group)));
        assertEquals(1, back.size());
        UserGroup g = back.get(0);
        assertEquals(Arrays.asList("lab", 40, true, true, 5, false, Arrays.asList("alice", "bob")),
                Arrays.asList(g.getGroupName(), g.getCapForGroup(), g.isCapForGroupPercent(),
                        g.isCapForGroupReserved(), g.getCapPerUser(), g.isCapPerUserPercent(), g.getUsers()));
    }
}
