/*
 * Identifies one held slot by session, node name and instance, with the user, the guest flag and
 * the queue it is charged to; the DAO reports these items as a set.
 */
package execution.userManagement;

import java.io.Serializable;

/**
 * One slot in use: an instance of a node of a session, held by a user in a queue.
 */
public class UserUsageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String sessionId;
    public final String username;
    public final String nodeName;
    public final int instance;
    public final boolean isGuest;
    public final String queue;

    public UserUsageItem(String sessionId, String username, String nodeName, int instance,
            boolean isGuest, String queue) {
        this.sessionId = sessionId;
        this.username = username;
        this.nodeName = nodeName;
        this.instance = instance;
        this.isGuest = isGuest;
        this.queue = queue;
    }

    /**
     * Unique per session, node and instance.
     */
    public String getId() {
        // Example: session s1, node n and instance 2 give "s1#n#2".
        return sessionId + "#" + nodeName + "#" + instance;
    }

    /**
     * Ignores user and queue; String.valueOf lets null fields be compared without a
     * NullPointerException.
     */
    public boolean isSameAs(String sessionId, String nodeName, int instance) {
        return this.instance == instance && String.valueOf(this.sessionId).equals(sessionId)
                && String.valueOf(this.nodeName).equals(nodeName);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserUsageItem)) {
            return false;
        }
        UserUsageItem other = (UserUsageItem) o;
        // Equal items must also share user and queue. hashCode uses the ID alone, which stays
        // consistent because equal items always have equal IDs.
        return getId().equals(other.getId()) && String.valueOf(username).equals(String.valueOf(other.username))
                && String.valueOf(queue).equals(String.valueOf(other.queue));
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
