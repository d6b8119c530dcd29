/*
 * Launches the server configuration window. It loads the preferences object and builds the path of
 * the preferences file under the pipeline home folder. Then it creates and shows a
 * ServerConfigFrame for both on the Swing event thread.
 */
package server.config;

import java.io.File;

import javax.swing.SwingUtilities;

import pipeline.Constants;
import pipeline.Preferences;

/**
 * Server configuration tool. The interface stays at the Constants default, the server manager, so
 * that the preferences are the server's: the file in the data folder of the port given by the
 * system property pipeline.serverPort, the same one server.Main uses.
 */
public class Main {

    public static void main(String[] args) {
        final Preferences preferences = Preferences.getPreferences();
        final String fileName = new File(Constants.pipelineHome(), Preferences.PREFERENCES_FILE_NAME).getPath();
        // Swing widgets are built on the event dispatch thread, so the frame is made inside
        // invokeLater; the two final locals are captured by the Runnable.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new ServerConfigFrame(preferences, fileName).setVisible(true);
            }
        });
    }
}
