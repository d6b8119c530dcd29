/*
 * Requests a copy of a list file from the server that holds it and blocks until the transfer
 * reports completion or failure, or until Validation.WAIT_SECONDS pass. The returned path names a
 * temporary local file created before the request is sent.
 */
package validation;

import data.URL;

import execution.ExecutionManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import network.NetworkAdapter;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

/**
 * Server requests the validation needs beyond file checks: fetching a copy of a list file.
 */
public class RemoteOperations {

	private static final Logger logger = Logger.getLogger(RemoteOperations.class.getName());

	private final Validation validation;

	public RemoteOperations(Validation validation) {
		this.validation = validation;
	}

	/**
	 * Copies a list file from its server into a temporary local file and waits for it.
	 *
	 * @return the path of the local copy (which stays empty when the copy failed)
	 */
	public String requestRemoteListFile(URL url) {
		File local;
		try {
			local = File.createTempFile("validation", ".list");
		} catch (IOException e) {
			logger.log(Level.WARNING, "No temporary file for " + url, e);
			// This is the only null return; every other path returns the temporary file's path.
			return null;
		}
		String commID = validation.getCommunicatorID(url.getHost(), url.getPort());
		// Without a communicator for the host and port, or without an execution manager, no
		// request is sent and the path of the empty temporary file is returned.
		if (commID == null || ExecutionManager.getExecutionManager() == null) {
			return local.getPath();
		}
		// A single countdown releases the wait, whether it comes from a finished transfer or from
		// a failure.
		final CountDownLatch done = new CountDownLatch(1);
		ExecutionManager.getExecutionManager().getRemoteFile(url, URL.makeURLString(local.getPath()), commID, false,
			new NetworkAdapter() {
				@Override
				public void netTransferProgress(FileTransferProgress p) {
					// A transfer counts as complete once the bytes transferred reach the total
					// size; progress reports missing either figure are ignored.
					if (p.getTotalSize() != null && p.getBytesTransfered() != null
							&& p.getBytesTransfered() >= p.getTotalSize()) {
						done.countDown();
					}
				}

				@Override
				public void netOpFailed(ProblemReply pr) {
					done.countDown();
				}
			});
		try {
			// The wait is bounded, and the path is returned whether the latch opened or the time
			// ran out.
			done.await(Validation.WAIT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restoring the interrupt flag lets the caller still see the interruption.
			Thread.currentThread().interrupt();
		}
		return local.getPath();
	}
}
