/*
 * Downloads a remote file to a local path without showing anything. downloadFileSilent creates the
 * local parent folders, takes the last saved login that matches the host, and opens a connection
 * through ConnectionManager. On the first status it starts ExecutionManager.getRemoteFile over
 * that communicator. The progress and failure callbacks end in the listener's downloadComplete or
 * downloadError, which are always posted to the Swing event thread. One instance is kept per
 * PipelineFrame, but the instance holds no state of its own.
 */
package ui.gui;

import data.URL;

import execution.ExecutionManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import network.ConnectionInfo;
import network.ConnectionManager;
import network.NetworkAdapter;
import network.net.ConnectionStatus;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Userdata;

import ui.gui.listeners.DownloadManagerListener;

/**
 * Fetches files from a server into local files. The silent form shows nothing and only tells its
 * listener when the file has arrived or failed. The connection uses the user name and password
 * saved for the server.
 */
public class DownloadManager {

	private static final Logger logger = Logger.getLogger(DownloadManager.class.getName());
	/**
	 * Nothing here removes an entry, so each frame's manager stays in the map for as long as the
	 * class is loaded.
	 */
	private static final Map<PipelineFrame, DownloadManager> managers = new HashMap<PipelineFrame, DownloadManager>();

	private DownloadManager() {
	}

	public static synchronized DownloadManager getDownloadManager(PipelineFrame frame) {
		DownloadManager dm = managers.get(frame);
		if (dm == null) {
			dm = new DownloadManager();
			managers.put(frame, dm);
		}
		return dm;
	}

	public void downloadFileSilent(final String host, final int port, final String remotePath, final String localPath,
			final DownloadManagerListener listener) {
		File parent = new File(localPath).getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		String user = null;
		String password = null;
		for (ConnectionInfo ci : Userdata.getUserdata().getConnections()) {
			// An entry matches by bare host or by host:port. When several match, the last one in
			// the list wins; with none, user and password stay null.
			if (ci.address.equals(host) || ci.address.equals(host + ":" + port)) {
				user = ci.username;
				password = ci.password;
			}
		}
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		if (cm == null || ExecutionManager.getExecutionManager() == null) {
			failed(listener, localPath, "not connected");
			return;
		}
		cm.getConnection(host, port, user, password, new NetworkAdapter() {
			private boolean started = false;

			@Override
			public void netConnectionStatus(ConnectionStatus cs) {
				// Only the first status is acted on, so later status changes of the same
				// connection start no second transfer.
				if (started) {
					return;
				}
				started = true;
				if (!"Connected".equals(cs.getCurrentStatus())) {
					failed(listener, localPath, cs.getCurrentStatus());
					return;
				}
				URL src = URL.makeURL(URL.PIPELINE_PROTOCOL + "://" + host + ":" + port + remotePath);
				URL dst = URL.makeURLString(localPath);
				ExecutionManager.getExecutionManager().getRemoteFile(src, dst, cs.getCommunicatorID(), false,
						new NetworkAdapter() {
							@Override
							public void netTransferProgress(FileTransferProgress p) {
								// The download counts as complete once the transferred bytes reach
								// the total size. Reports missing either number are ignored.
								if (p.getTotalSize() != null && p.getBytesTransfered() != null
										&& p.getBytesTransfered() >= p.getTotalSize()) {
									done(listener, localPath);
								}
							}

							@Override
							public void netOpFailed(ProblemReply pr) {
								failed(listener, localPath, String.valueOf(pr));
							}
						});
			}
		});
	}

	private static void done(final DownloadManagerListener listener, final String localPath) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				listener.downloadComplete(localPath);
			}
		});
	}

	/**
	 * Failures are logged only at FINE level, so the user hears of them only through the listener.
	 */
	private static void failed(final DownloadManagerListener listener, final String localPath,
			final String message) {
		logger.log(Level.FINE, "Download to " + localPath + " failed: " + message);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				listener.downloadError(localPath, message);
			}
		});
	}
}
