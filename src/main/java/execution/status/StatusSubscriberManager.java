package execution.status;

import entity.EntityRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import util.ThreadPool;

/**
 * Manages registration of {@link StatusSubscriber}s and the queued threads that wait to
 * update context status to all managers that request it.
 */
public class StatusSubscriberManager extends Thread {
    /** A handle to ourselves. Some listeners need to find this class */
    private static StatusSubscriberManager manager;

    /**
     * Ids of status updates that are queued but not yet started.
     */
    private final Set<String> scheduled = Collections
            .synchronizedSet(new HashSet<String>());

    /**
     * Status updates run on this pool, not on this thread.
     */
    private final ThreadPool threadPool = ThreadPool.createFixed(20,
            "StatusSubscriberManager");

    /**
     * Keyed by session id. Copy-on-write sets let senders iterate while subscribers are added or
     * removed.
     */
    private final Map<String, CopyOnWriteArraySet<StatusSubscriber>> statusSubscribers = new ConcurrentHashMap<String, CopyOnWriteArraySet<StatusSubscriber>>();

    private final Map<String, Set<StatusSubscriberListener>> statusSubscriberListeners = new ConcurrentHashMap<String, Set<StatusSubscriberListener>>();

    /**
     * Create a manager to store and run all the threads that send node status to all
     * subscribers (by manager's replyToMessage address).
     */
    public StatusSubscriberManager() {
        // The most recently constructed instance is the one returned; before any construction the
        // getter returns null.
        manager = this;
    }

    /**
     * @return The status subscriber manager so other classes could get this too.
     */
    public static StatusSubscriberManager getStatusSubscriberManager() {
        return manager;
    }

    /**
     * Get all subscribers for a context.
     * 
     * @param sessionID
     *            The context id we would like all subscribers for.
     */
    public Set<StatusSubscriber> getSubscribers(String sessionID) {
        // Returns the live set, or null when the session has no subscribers; callers must handle
        // null.
        return statusSubscribers.get(sessionID);
    }

    /**
     * Add node name to the subscriber.
     * 
     * @param sessionID
     * @param commId
     * @param nodeName
     */
    public void addNode(String sessionID, String commId, String nodeName) {
        Set<StatusSubscriber> subscriberSet = statusSubscribers.get(sessionID);
        if (subscriberSet != null) {
            for (StatusSubscriber ss : subscriberSet) {
                // commId must be non-null. Every subscriber of the session with this communicator
                // id is updated in place; hashing is unaffected because nodeName is not part of
                // equality.
                if (commId.equals(ss.communicatorId)) {
                    ss.nodeName = nodeName;
                }
            }
        }
    }

    /**
     * Clear the node name of the subscriber.
     * 
     * @param sessionID
     * @param commId
     */
    public void removeNode(String sessionID, String commId) {
        Set<StatusSubscriber> subscriberSet = statusSubscribers.get(sessionID);
        if (subscriberSet != null) {
            for (StatusSubscriber ss : subscriberSet) {
                if (commId.equals(ss.communicatorId)) {
                    ss.nodeName = null;
                }
            }
        }
    }

    /**
     * Add a status subscription to a context.
     * 
     * @param requestor
     *            this is how to reach the manager with the message (the request message
     *            replyTo)
     * @param sessionID
     *            the context the will be monitored.
     * @param commId
     *            the client the should get the updates.
     * @param webClientID
     *            the web client id for the web communicator connection
     */
    public void addSubscriber(String requestor, String sessionID,
            String commId, String webClientID) {
        StatusSubscriber ss = new StatusSubscriber(requestor, commId,
                webClientID);
        CopyOnWriteArraySet<StatusSubscriber> subscriberSet;
        if (statusSubscribers.containsKey(sessionID)) {
            subscriberSet = statusSubscribers.get(sessionID);
        } else {
            subscriberSet = new CopyOnWriteArraySet<StatusSubscriber>();
            CopyOnWriteArraySet<StatusSubscriber> existing = statusSubscribers
                    .putIfAbsent(sessionID, subscriberSet);
            if (existing != null) {
                subscriberSet = existing;
            }
        }
        // A subscriber equal to one already present is not added again, but listeners are still
        // notified.
        subscriberSet.add(ss);
        fireStatusSubscriberAdded(sessionID, ss);
    }

    /**
     * Remove all subcribers by session ID.
     * 
     * @param sessionID
     */
    public void removeAllBySessionId(String sessionID) {
        // Listeners are not notified, and listener registrations for the session are kept.
        statusSubscribers.remove(sessionID);
    }

    /**
     * Remove subscribers based on the communicator id.
     * 
     * @param commId
     */
    public void removeAllByCommId(String commId) {
        // ConcurrentHashMap key iteration is weakly consistent, so removing sessions inside this
        // loop does not throw.
        for (String sessionID : statusSubscribers.keySet()) {
            removeSubscriber(sessionID, commId);
        }
    }

    /**
     * Remove a status subscription from a context.
     * 
     * @param sessionID
     *            the context the subscription belongs to.
     * @param commId
     *            the client the should get the updates.
     */
    public void removeSubscriber(String sessionID, String commId) {
        Set<StatusSubscriber> toRemove = new HashSet<StatusSubscriber>();
        Set<StatusSubscriber> subscribers = statusSubscribers.get(sessionID);
        if (subscribers == null) {
            return;
        }
        for (StatusSubscriber ss : subscribers) {
            // only the communicator id is compared
            if (ss.communicatorId != null && ss.communicatorId.equals(commId)) {
                toRemove.add(ss);
            }
        }
        // Subscribers are matched on communicator id alone, so one call can remove several entries
        // with different managers or web clients. The session's listeners hear of each.
        if (!toRemove.isEmpty()) {
            for (StatusSubscriber ss : toRemove) {
                subscribers.remove(ss);
                fireStatusSubscriberRemoved(sessionID, ss);
            }
            // An emptied session is dropped, so getSubscribers then returns null rather than an
            // empty set.
            if (subscribers.isEmpty()) {
                statusSubscribers.remove(sessionID);
            }
        }
    }

    /**
     * Add an interested StatusSubscriberListener for a session and notify it of the
     * session's existing subscribers.
     * 
     * @param listener
     *            The interested listener
     * @param sessionID
     *            The session associated with the listener
     */
    public void addListener(StatusSubscriberListener listener, String sessionID) {
        if (listener == null) {
            return;
        }
        // sessionID must be non-null, because ConcurrentHashMap rejects null keys.
        Set<StatusSubscriberListener> sessionListeners = statusSubscriberListeners
                .get(sessionID);
        if (sessionListeners == null) {
            sessionListeners = Collections
                    .synchronizedSet(new HashSet<StatusSubscriberListener>());
            Set<StatusSubscriberListener> existing = statusSubscriberListeners
                    .putIfAbsent(sessionID, sessionListeners);
            if (existing != null) {
                sessionListeners = existing;
            }
        }
        // Taking the set's lock pairs with the lock held while fireStatusSubscriberAdded iterates.
        synchronized (sessionListeners) {
            sessionListeners.add(listener);
        }
        // Notify the new listener of every subscriber already registered
        Set<StatusSubscriber> subscriberSet = statusSubscribers.get(sessionID);
        if (subscriberSet != null) {
            for (StatusSubscriber subscriber : subscriberSet) {
                try {
                    // Called outside the listener lock; a failing listener is printed and the
                    // remaining subscribers are still delivered.
                    listener.statusSubscriberAdded(subscriber);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
    }

    /**
     * Remove an interested StatusSubscriberListener from a session.
     * 
     * @param listener
     *            The interested listener
     * @param sessionID
     *            The session associated with the listener
     */
    public void removeListener(StatusSubscriberListener listener,
            String sessionID) {
        if (listener == null || sessionID == null) {
            return;
        }
        Set<StatusSubscriberListener> sessionListeners = statusSubscriberListeners
                .get(sessionID);
        if (sessionListeners != null) {
            synchronized (sessionListeners) {
                sessionListeners.remove(listener);
            }
            if (sessionListeners.isEmpty()) {
                statusSubscriberListeners.remove(sessionID);
            }
        }
    }

    /**
     * Notify all registering listeners that a subscriber has been added
     * 
     * @param sessionID
     *            The associated sessionID of the subscriber that was just added
     * @param subscriber
     *            The StatusSubscriber that was added from the session
     */
    private void fireStatusSubscriberAdded(String sessionID,
            StatusSubscriber subscriber) {
        Set<StatusSubscriberListener> sessionListeners = statusSubscriberListeners
                .get(sessionID);
        if (sessionListeners != null) {
            // Iterating a synchronized set requires holding its lock. Listeners run while it is
            // held, so another thread changing this session's listeners waits.
            synchronized (sessionListeners) {
                for (StatusSubscriberListener l : sessionListeners) {
                    try {
                        l.statusSubscriberAdded(subscriber);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Notify all registering listeners that a subscriber has been removed
     * 
     * @param sessionID
     *            The associated sessionID of the subscriber that was just removed
     * @param subscriber
     *            The StatusSubscriber that was removed from the session
     */
    private void fireStatusSubscriberRemoved(String sessionID,
            StatusSubscriber subscriber) {
        Set<StatusSubscriberListener> sessionListeners = statusSubscriberListeners
                .get(sessionID);
        if (sessionListeners != null) {
            synchronized (sessionListeners) {
                for (StatusSubscriberListener l : sessionListeners) {
                    try {
                        l.statusSubscriberRemoved(subscriber);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * @param eReq
     * @return true if there is a subscriber requesting this node
     */
    public boolean hasNodeListener(EntityRequest eReq) {
        // Only subscribers of the request's session are checked, and the node name must match
        // exactly.
        Set<StatusSubscriber> subscribers = getSubscribers(eReq.getSessionId());
        if (subscribers != null) {
            for (StatusSubscriber ss : subscribers) {
                if (ss.nodeName != null
                        && ss.nodeName.equals(eReq.getNodeName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Schedules a status update for the provided context unless an update with the same
     * id is already scheduled.
     * 
     * @param eReq
     *            the context to add.
     * @throws InterruptedException
     */
    public void putStatusUpdate(EntityRequest eReq, Boolean includeAllNodes,
            Boolean prerun, Boolean postreset) throws InterruptedException {
        // The runnable works on the clone because run() changes the node name, iteration and
        // instance of its request.
        StatusUpdateRunnable statusUpdate = new StatusUpdateRunnable(this,
                eReq.clone(), includeAllNodes, prerun, postreset);
        String id = statusUpdate.getID();
        // The check and the add happen under one lock, so two callers cannot both schedule the
        // same id. A repeat request is dropped while one is pending; the pending update reads
        // current state after its delay.
        synchronized (this) {
            if (!scheduled.contains(id)) {
                scheduled.add(id);
                threadPool.execute(statusUpdate);
            }
        }
    }

    public void removeScheduledUpdate(String id) {
        synchronized (this) {
            scheduled.remove(id);
        }
    }
}
