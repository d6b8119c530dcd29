/*
 * Defines the contract ServerConfigFrame drives for each tab. On every tab preSavePreferences is
 * called before savePreferences is called on any, and all tabs share the frame's one map.
 */
package server.config;

import java.util.Map;

/**
 * A tab of the server configuration tool. It shows part of the server preferences map and
 * writes its changes back into it.
 */
public interface ServerConfigurer {

    /**
     * Replaces the map the tab edits; populateData then refreshes the widgets from it.
     */
    public void setPreferences(Map<String, String> settings);

    public void populateData();

    /**
     * Checks the entries before saving. False means an error has been shown and nothing may be
     * saved.
     */
    public boolean preSavePreferences();

    /**
     * Writes the entries into the map.
     */
    public void savePreferences();

    public Map<String, String> getPreferences();
}
