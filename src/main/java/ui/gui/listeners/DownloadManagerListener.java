/*
 * Callback pair through which a listener learns, by local path, that a download has finished or
 * has failed, with a message for the failure.
 */
package ui.gui.listeners;

/**
 * Told when a file that the {@link ui.gui.DownloadManager} fetches has arrived or failed.
 */
public interface DownloadManagerListener {

	public void downloadComplete(String localPath);

	public void downloadError(String localPath, String message);
}
