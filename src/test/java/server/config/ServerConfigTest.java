/*
 * Writes a preferences.xml for port 9123 under a temporary user.home, then runs server.config.Main
 * in this JVM with user.home and pipeline.serverPort pointing there. It works the
 * ServerConfigFrame through GuiTestSupport: the hostname field is found by its loaded value and
 * changed, then Save and the Saved dialog's OK are pressed. The file is read back to check the new
 * hostname, every kept pair and the stored user groups.
 */
package server.config;

import static data.PreferencesConstants.*;
import static org.junit.Assert.assertEquals;
import static ui.gui.GuiTestSupport.button;
import static ui.gui.GuiTestSupport.click;
import static ui.gui.GuiTestSupport.dialog;
import static ui.gui.GuiTestSupport.find;
import static ui.gui.GuiTestSupport.onEdt;
import static ui.gui.GuiTestSupport.window;

import execution.userManagement.UserGroup;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.JTextField;

import org.junit.Test;

import pipeline.Preferences;

import server.util.DirAccessRestriction;

/**
 * The configuration tool as the README starts it, for the server of one port: a value is changed,
 * Save is pressed, and that port's preferences.xml holds it and keeps what the tabs loaded.
 */
public class ServerConfigTest {

    @Test
    public void aChangedValueIsSavedInThePortsPreferencesWithWhatWasLoaded() throws Exception {
        File userHome = Files.createTempDirectory("config-home").toFile();
        File xml = new File(userHome, ".pipeline/9123/preferences.xml");
        xml.getParentFile().mkdirs();
        DirAccessRestriction dar = new DirAccessRestriction("lab", DirAccessRestriction.DAR_TYPE_DIR);
        dar.setUsers(new LinkedList<String>(Arrays.asList("bob", "{guests}")));
        dar.setDirs(new LinkedList<String>(Arrays.asList("/data/lab")));
        // Flat key-value pairs, read two at a time; each must come back unchanged, including the
        // directory restrictions serialised by toDARXMLString.
        String[] kept = { KEY_ServerPort, "9123", KEY_MaximumThreadPoolSize, "12", KEY_UsePrivilegeEscalation, "true",
            KEY_GuestsEnabled, "true", KEY_MappedGuestUser, "guestrun", KEY_EnableUserManagement, "true",
            KEY_DirAccessRestrictions, Preferences.toDARXMLString(Arrays.asList(dar)) };
        Properties prefs = new Properties();
        for (int i = 0; i < kept.length; i += 2) {
            prefs.setProperty(kept[i], kept[i + 1]);
        }
        // Kept out of the array because this is the value the test changes; the text field is
        // located by it.
        prefs.setProperty(KEY_Hostname, "old.example");
        prefs.setProperty(KEY_UserGroupManagement, Preferences.toUserGroupXML(Arrays.asList(
                new UserGroup("research", 5, false, true, 40, true, new LinkedList<String>(Arrays.asList("carol", "dave"))))));
        try (OutputStream out = new FileOutputStream(xml)) {
            prefs.storeToXML(out, null);
        }
        // Set only after the file is written, so Main finds this port's preferences under the
        // temporary home.
        System.setProperty("user.home", userHome.getPath());
        System.setProperty("pipeline.serverPort", "9123");

        Main.main(new String[0]);
        Window frame = window(w -> w instanceof ServerConfigFrame);
        onEdt(() -> find(frame, JTextField.class, f -> "old.example".equals(f.getText())).setText("new.example"));
        click(button(frame, "Save"));
        click(button(dialog("Saved"), "OK"));

        prefs = new Properties();
        try (InputStream in = new FileInputStream(xml)) {
            prefs.loadFromXML(in);
        }
        assertEquals("new.example", prefs.getProperty(KEY_Hostname));
        for (int i = 0; i < kept.length; i += 2) {
            assertEquals(kept[i + 1], prefs.getProperty(kept[i]));
        }
        // the Guests group is added to the stored groups
        List<UserGroup> groups = Preferences.fromUserGroupXML(prefs.getProperty(KEY_UserGroupManagement));
        assertEquals(2, groups.size());
        UserGroup g = groups.get(0);
        // One comparison covers the stored group's name, group cap 5, reserved flag, per-user cap
        // 40 and users, plus the name of the group added second.
        assertEquals(Arrays.asList("research", 5, true, 40, Arrays.asList("carol", "dave"), "Guests"), Arrays.asList(g.getGroupName(),
                g.getCapForGroup(), g.isCapForGroupReserved(), g.getCapPerUser(), g.getUsers(), groups.get(1).getGroupName()));
    }
}
