package execution.message;

import java.util.LinkedList;
import java.util.List;

import messaging.AbstractMessage;

/**
 * Asks for a module to be restarted in a session. The three constructors give an empty instance
 * list, an explicit list, or a failed-only flag.
 */
public class RestartModuleMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;

    private final String sessionID;
    private final String moduleID;
    private final String iteration;
    private final List<Integer> instances;
    private final String requestor;
    private final boolean failedOnly;

    /**
     * The instance list starts empty and failedOnly is false.
     */
    public RestartModuleMessage(String source, String sink, String sessionID,
                                String moduleID, String iteration, String requestor) {
        super(source, sink, "restartModule");

        // sessionID, moduleID and requestor are each rejected when null or empty. They are checked
        // in that order, so the first missing one is reported.
        if (sessionID == null || sessionID.equals("")) {
            throw new IllegalArgumentException("sessionID can not be null or empty");
        }

        if (moduleID == null || moduleID.equals("")) {
            throw new IllegalArgumentException("moduleID can not be null or empty");
        }

        if (requestor == null || requestor.equals("")) {
            throw new IllegalArgumentException("requestor can not be null or empty");
        }

        this.sessionID = sessionID;
        this.moduleID = moduleID;
        // iteration is never validated in any constructor and may be null or empty.
        this.iteration = iteration;
        this.instances = new LinkedList<>();
        this.requestor = requestor;
        this.failedOnly = false;
    }

    public RestartModuleMessage(String source, String sink, String sessionID,
                                String moduleID, String iteration, List<Integer> instances, String requestor) {
        super(source, sink, "restartModule");

        if (sessionID == null || sessionID.equals("")) {
            throw new IllegalArgumentException("sessionID can not be null or empty");
        }

        if (moduleID == null || moduleID.equals("")) {
            throw new IllegalArgumentException("moduleID can not be null or empty");
        }

        if (requestor == null || requestor.equals("")) {
            throw new IllegalArgumentException("requestor can not be null or empty");
        }

        this.sessionID = sessionID;
        this.moduleID = moduleID;
        this.iteration = iteration;
        // The caller's list is copied, so later changes to it do not affect this message. A null
        // list throws NullPointerException from addAll.
        this.instances = new LinkedList<>();
        this.instances.addAll(instances);
        this.requestor = requestor;
        this.failedOnly = false;
    }

    /**
     * The instance list starts empty. failedInstancesOnly is stored as given.
     */
    public RestartModuleMessage(String source, String sink, String sessionID,
                                String moduleID, String iteration, boolean failedInstancesOnly, String requestor) {
        super(source, sink, "restartModule");

        if (sessionID == null || sessionID.equals("")) {
            throw new IllegalArgumentException("sessionID can not be null or empty");
        }

        if (moduleID == null || moduleID.equals("")) {
            throw new IllegalArgumentException("moduleID can not be null or empty");
        }

        if (requestor == null || requestor.equals("")) {
            throw new IllegalArgumentException("requestor can not be null or empty");
        }

        this.sessionID = sessionID;
        this.moduleID = moduleID;
        this.iteration = iteration;
        this.instances = new LinkedList<>();
        this.requestor = requestor;
        this.failedOnly = failedInstancesOnly;
    }

    /**
     * Returns the session-ID for which we want to restart a particular modules (instances)
     *
     * @return The sessionID
     */
    public String getSessionID() {
        return this.sessionID;
    }

    /**
     * Returns the module for which we want to restart some of the instances
     *
     * @return The module id
     */
    public String getModuleID() {
        return this.moduleID;
    }

    /**
     * Returns the instances that we would want to restart.
     *
     * @return The instances
     */
    public List<Integer> getInstances() {
        // Never null, because every constructor creates the list. It is mutable and returned
        // directly.
        return this.instances;
    }

    /**
     * Returns the identifier of the user making this request
     *
     * @return The user identifier of this request
     */
    public String getRequestor() {
        return this.requestor;
    }

    /**
     * Method returns true when only failed module instances need to be restarted
     *
     * @return true when only failed module instances need to be restarted
     */
    public boolean isFailedOnly() {
        return failedOnly;
    }

    /**
     * Returns the iteration for which this Restart module-message is meant to be.
     *
     * @return The iteration for which this modules should be started
     */
    public String getIteration() {
        return this.iteration;
    }

}
