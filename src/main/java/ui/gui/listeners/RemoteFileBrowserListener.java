/*
 * Callback that receives the URLs chosen for one parameter index.
 */
package ui.gui.listeners;

import java.util.List;

public interface RemoteFileBrowserListener {
	
	public void remoteFilesSelected(int paramterIndex, List<String> urls);

}
