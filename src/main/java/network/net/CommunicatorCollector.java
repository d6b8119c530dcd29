/*
 * Keeps one process-wide registry of live communicators, indexed both by ID and by connection key,
 * with add and remove keeping the two maps in step. Communicator calls add on "Connected", and
 * remove on "Not Connected" or on a special shutdown. On the server each change is also recorded
 * through CommunicatorDAO.
 */
package network.net;

import entity.dao.CommunicatorDAO;

import execution.status.StatusSubscriberManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pipeline.Constants;

public class CommunicatorCollector {

	private static CommunicatorCollector singleton = null;
	private final Map<String, Communicator> generalCommunicators = new ConcurrentHashMap<String, Communicator>();
	private final Map<String, Communicator> connectionKeyToComm = new ConcurrentHashMap<String, Communicator>();


	private CommunicatorCollector(){
		// Only on the server is a shutdown hook registered, and it is handed the ID map.
		if(Constants.isServer()){
			Runtime.getRuntime().addShutdownHook(new CommunicatorShutdown(generalCommunicators));
		}
	}

	public static CommunicatorCollector getCommunicatorCollector(){
		// Creation happens under the class lock, so only one instance is ever built.
		synchronized(CommunicatorCollector.class){
			if(singleton == null){
				singleton = new CommunicatorCollector();
			}
		}
		return singleton;
	}

	public void addGeneralCommunicator(Communicator communicator){
		if(communicator == null) throw new NullPointerException();
		// A second communicator with the same ID replaces the first in the ID map.
		generalCommunicators.put(communicator.getID(), communicator);
		connectionKeyToComm.put(communicator.getConnectionKey(), communicator);
		if(Constants.isServer())
			CommunicatorDAO.add(communicator);
	}

	public void removeGeneralCommunicator(String id){
		if(id == null) throw new NullPointerException();

		// Status subscriptions for the ID are dropped even when no communicator is registered
		// under it; the key map and the DAO are touched only if one was.
		StatusSubscriberManager ssManager = StatusSubscriberManager.getStatusSubscriberManager();
		if(ssManager != null)
			ssManager.removeAllByCommId(id);

		Communicator c = generalCommunicators.remove(id);
		if(c != null){
			connectionKeyToComm.remove(c.getConnectionKey());
			if(Constants.isServer()){
				CommunicatorDAO.update_time_disconnected(c);
			} 
		}
	}

	public Communicator getGeneralCommunicator(String id){
		if(id == null) throw new NullPointerException();
		return generalCommunicators.get(id);
	}
	
	public boolean containsGeneralCommunicator(String address, int port, String username){
		// A linear scan over the registered communicators, in which address, port and user name
		// must all match.
		for(Communicator c: generalCommunicators.values())
			if(c.getAddress().equals(address) && c.getUserName().equals(username) && c.getPort()==port)
				return true;
		return false;
	}

	public boolean containsGeneralCommunicator(String id){
		if(id == null) throw new NullPointerException();
		return generalCommunicators.containsKey(id);
	}

	public Set<String> generalCommunicatorKeySet(){
		// The returned set is a view backed by the ID map, not a copy.
		return generalCommunicators.keySet();
	}

	public Communicator getCommunicatorByConnectionKey(String connectionKey) {
		if(connectionKey == null) throw new NullPointerException();
		return connectionKeyToComm.get(connectionKey);
	}

	// type of communicator
	public String communicatorType(){
		return "FileTransferCommunicator";
	}

}
