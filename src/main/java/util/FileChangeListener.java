/*
 * Callback interface through which FileMonitor reports changes to a watched file.
 */
package util;

/**
 * Told by FileMonitor when a watched file appears, changes or disappears.
 */
public interface FileChangeListener {

    void fileChanged();
}
