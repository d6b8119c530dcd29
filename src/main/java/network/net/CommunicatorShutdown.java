/*
 * Stops every communicator in the shared map one at a time, and records each disconnection through
 * CommunicatorDAO only after that communicator's stop has returned.
 */
package network.net;

import entity.dao.CommunicatorDAO;

import java.util.ArrayList;
import java.util.Map;

/**
 * Run at the end of a server process: closes every live communicator, saying goodbye to its
 * peer, and records its disconnection time.
 */
public class CommunicatorShutdown extends Thread {

	private final Map<String, Communicator> liveCommunicators;

	public CommunicatorShutdown(Map<String, Communicator> liveCommunicators) {
		this.liveCommunicators = liveCommunicators;
		setName("CommunicatorShutdown");
	}

	@Override
	public void run() {
		// Iterates over a copy, so changes to the map while communicators stop do not disturb the
		// loop.
		for (Communicator communicator : new ArrayList<Communicator>(liveCommunicators.values())) {
			communicator.stopCommunicator();
			CommunicatorDAO.update_time_disconnected(communicator);
		}
	}
}
