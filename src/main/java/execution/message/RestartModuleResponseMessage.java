package execution.message;

import java.util.List;
import java.util.Map;

import messaging.AbstractMessage;

/**
 * Reports restarted modules in one of two shapes. Exactly one of moduleIDs and moduleInstances is
 * non-null, and isRestartInstance tells which.
 */
public class RestartModuleResponseMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;

    private final String sessionID;
    private final List<String> moduleIDs;
    private final Map<String, List<Integer>> moduleInstances;

    private final boolean isRestartInstance;

    /**
     * Module-level form: moduleIDs must be non-empty, moduleInstances is null and the flag is
     * false.
     */
    public RestartModuleResponseMessage(String source, String sink, String sessionID,
                                        List<String> moduleIDs) {
        super(source, sink, "restartModuleResponse");

        if (sessionID == null || sessionID.equals("")) {
            throw new IllegalArgumentException("sessionID can not be null or empty");
        }

        if (moduleIDs == null || moduleIDs.isEmpty()) {
            throw new IllegalArgumentException("moduleIDs can not be null or empty");
        }

        this.sessionID = sessionID;
        this.moduleIDs = moduleIDs;
        this.moduleInstances = null;
        this.isRestartInstance = false;
    }

    /**
     * Instance-level form: maps module id to restarted instance numbers, must be non-empty,
     * moduleIDs is null and the flag is true.
     */
    public RestartModuleResponseMessage(String source, String sink, String sessionID,
                                        Map<String, List<Integer>> moduleInstances) {
        super(source, sink, "restartModuleResponse");

        if (sessionID == null || sessionID.equals("")) {
            throw new IllegalArgumentException("sessionID can not be null or empty");
        }

        if (moduleInstances == null || moduleInstances.isEmpty()) {
            throw new IllegalArgumentException("moduleInstances can not be null or empty");
        }

        this.sessionID = sessionID;
        this.moduleInstances = moduleInstances;
        this.moduleIDs = null;
        this.isRestartInstance = true;
    }

    /**
     * Returns the Session-ID for which we have restarted a module (instance)
     *
     * @return The sessionID
     */
    public String getSessionID() {
        return this.sessionID;
    }

    /**
     * Returns optionally the module IDs that were restarted during this event
     *
     * @return The restarted module ids
     */
    public List<String> getModuleIDs() {
        // Null when the message was built from a map. Check isRestartInstance first.
        return this.moduleIDs;
    }

    /**
     * Method returns the restarted module instances per module
     *
     * @return The module ids with instances that were restarted
     */
    public Map<String, List<Integer>> getModuleInstances() {
        // Null when the message was built from a module id list.
        return this.moduleInstances;
    }

    /**
     * Returns true if instead of modules, module instances were restarted
     *
     * @return True if instances were restarted
     */
    public boolean isRestartInstance() {
        return this.isRestartInstance;
    }

}
