package pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import data.PreferencesConstants;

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
}
