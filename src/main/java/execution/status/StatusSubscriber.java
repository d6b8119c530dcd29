package execution.status;

/**
 * Data holder class for subscribers of execution environment status updates.
 */
public class StatusSubscriber {
    /** The identifier of the manager that wants callback messages */
    public final String replyToManager;

    /** The identifier of the client that wants callback messages */
    public final String communicatorId;

    /** The web client id for the web communicator connection */
    public final String webClientID;

    /**
     * Optional name specifying which node a listener is interested in receiving
     * messages about.
     */
    public String nodeName;

    /**
     * Save information about the subscriber
     * 
     * @param replyToManager
     * @param communicatorID
     * @param webClientID
     */
    public StatusSubscriber(String replyToManager, String communicatorID,
            String webClientID) {
        // nodeName starts as null, which hasNodeListener treats as matching no node.
        this(replyToManager, communicatorID, webClientID, null);
    }

    /**
     * Save information about the subscriber
     * 
     * @param replyToManager
     * @param communicatorID
     * @param webClientID
     * @param nodeName
     */
    public StatusSubscriber(String replyToManager, String communicatorID,
            String webClientID, String nodeName) {
        super();
        this.replyToManager = replyToManager;
        this.communicatorId = communicatorID;
        this.webClientID = webClientID;
        this.nodeName = nodeName;
    }

    /**
     * @return true if the subscriber has a non-empty communicator id
     */
    public boolean isCallerRemote() {
        // An empty communicator id counts as local, just as null does.
        if (communicatorId == null || communicatorId.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * @return the web client id for the web communicator connection (or null if not from
     *         web communicator).
     */
    public String getWebClientID() {
        return webClientID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final StatusSubscriber other = (StatusSubscriber) obj;
        // Each field check is null-safe: equal when both are the same reference (including both
        // null), otherwise by equals. nodeName is left out, so addNode and removeNode can change
        // it without changing set membership.
        if (this.replyToManager != other.replyToManager
                && (this.replyToManager == null || !this.replyToManager
                        .equals(other.replyToManager))) {
            return false;
        }
        if (this.communicatorId != other.communicatorId
                && (this.communicatorId == null || !this.communicatorId
                        .equals(other.communicatorId))) {
            return false;
        }
        if (this.webClientID != other.webClientID
                && (this.webClientID == null || !this.webClientID
                        .equals(other.webClientID))) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 7;
        // Uses a subset of the fields equals compares, so equal subscribers always hash alike.
        // With both fields null: 23 * 7 = 161, then 23 * 161 = 3703.
        hash = 23 * hash
                + (this.replyToManager != null ? this.replyToManager.hashCode()
                        : 0);
        hash = 23 * hash
                + (this.communicatorId != null ? this.communicatorId.hashCode()
                        : 0);
        return hash;
    }

    @Override
    public String toString() {
        // webClientID and nodeName are not shown.
        return "StatusSubscriber [replyToManager=" + replyToManager
                + " communicatorID" + communicatorId + "]";
    }
}
