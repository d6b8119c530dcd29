/*
 * Builds the configuration window around one shared string map taken from the preferences object.
 * The General and Access tabs both edit that same map, so a value one tab writes is visible to the
 * other. Whenever the Access tab is selected, and again at the start of a save, the General panel
 * is passed to the Access panel's tabActivated. Save runs in two passes: every tab is checked
 * first, then every tab writes. After that the map is handed back to the preferences and written
 * to disk. A refusal or a write error ends the save and leaves the window open; Cancel and the
 * close box dispose the window without writing anything.
 */
package server.config;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pipeline.Preferences;

import ui.gui.ComponentFactory;

/**
 * The window of the server configuration tool: one tab per ServerConfigurer, all editing the
 * same preferences map, and Save / Cancel.
 */
public class ServerConfigFrame extends JFrame {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(ServerConfigFrame.class.getName());

    private final Preferences preferences;
    /**
     * The single map both tabs edit. saveButtonAction hands it back to preferences after the tabs
     * have written into it.
     */
    private final Map<String, String> prefMap;
    private final JTabbedPane tabbedPane = new JTabbedPane();
    private final GeneralPanel generalPanel;
    private final AccessPanel accessPanel;

    public ServerConfigFrame(Preferences preferences, String fileName) {
        super("Server Configuration - " + fileName);
        this.preferences = preferences;
        prefMap = preferences.getPrefs();

        generalPanel = new GeneralPanel(prefMap);
        accessPanel = new AccessPanel(this, prefMap);
        tabbedPane.addTab("General", generalPanel);
        tabbedPane.addTab("Access", accessPanel);
        // the Access tab shows the mapped guest user only while privilege escalation is chosen
        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (tabbedPane.getSelectedComponent() == accessPanel) {
                    accessPanel.tabActivated(generalPanel);
                }
            }
        });
        // The change listener is added after the tabs, so it misses the initial selection; this
        // call puts the Access tab in step with General from the start.
        accessPanel.tabActivated(generalPanel);

        JButton saveButton = ComponentFactory.button("Save");
        JButton cancelButton = ComponentFactory.button("Cancel");
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveButtonAction();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancelButton);
        buttons.add(saveButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter anywhere in the window runs Save.
        getRootPane().setDefaultButton(saveButton);
        // Closing the window discards unsaved edits, exactly as Cancel does.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(980, 800);
        setLocationRelativeTo(null);
    }

    /**
     * Every tab checks its entries first; the first that refuses is shown and nothing is saved.
     */
    private void saveButtonAction() {
        // Refreshes Access from General first, so a change made on General without visiting Access
        // is seen before the checks run.
        accessPanel.tabActivated(generalPanel);
        ServerConfigurer[] configurers = {generalPanel, accessPanel};
        // Every check runs before any write, so a refusal from the Access tab also means General
        // has not written into the map yet.
        for (ServerConfigurer sc : configurers) {
            if (!sc.preSavePreferences()) {
                // The cast holds because both configurers are the panels added as tabs; the
                // refusing tab is brought to the front.
                tabbedPane.setSelectedComponent((Component) sc);
                return;
            }
        }
        for (ServerConfigurer sc : configurers) {
            sc.savePreferences();
        }
        preferences.setPrefs(prefMap);
        try {
            // On an I/O failure the window stays open so the user can try again; the map already
            // holds the tabs' edits.
            preferences.savePreferences();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Unable to save the server preferences", ex);
            JOptionPane.showMessageDialog(this, "Unable to save the preferences: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        JOptionPane.showMessageDialog(this, "The preferences were saved. A running server uses them after its restart.",
                "Saved", JOptionPane.INFORMATION_MESSAGE);
        // The window closes only after a successful write.
        dispose();
    }
}
