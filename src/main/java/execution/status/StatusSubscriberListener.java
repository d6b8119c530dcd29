package execution.status;

/**
 * This interface is used to notify classes that need to know when a status subscriber is
 * added/removed.
 */
public interface StatusSubscriberListener {
    /**
     * Called for each new subscriber of the session, and for every existing one when the listener
     * registers.
     */
    public void statusSubscriberAdded(StatusSubscriber subscriber);
    
    public void statusSubscriberRemoved(StatusSubscriber subscriber);
}
