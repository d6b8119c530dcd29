package execution.message;

import messaging.AbstractMessage;

/**
 * Asks for the execution sessions of one requestor. The type string "listSessions" is what the
 * reply message refers to.
 */
public class ListExecutionSessionsMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;

    private final String requestor;
    private final String communicatorID;

    private final boolean listAllUsers;
    private final boolean notFinishedOnly;
    private final boolean includeInstanceStateCounts;

    /**
     * Requests the list of execution sessions of the user that corresponds to this request.
     */
    public ListExecutionSessionsMessage(String source, String sink, String userID, String communicatorID) {
        super(source, sink, "listSessions");

        if (userID == null || userID.equals("")) {
            throw new IllegalArgumentException("requestor can not be null or empty");
        }

        this.requestor = userID;
        this.communicatorID = communicatorID;

        this.listAllUsers = false;
        this.notFinishedOnly = false;
        this.includeInstanceStateCounts = false;
    }

    /**
     * The boolean parameters come in the order listAllUsers, listExtendedInformation,
     * notFinishedOnly, which differs from the field order. Because all three are booleans,
     * swapping two arguments still compiles.
     */
    public ListExecutionSessionsMessage(String source, String sink, String userID, String communicatorID,
                                        boolean listAllUsers, boolean listExtendedInformation, boolean notFinishedOnly) {
        super(source, sink, "listSessions");

        if (userID == null || userID.equals("")) {
            throw new IllegalArgumentException("requestor can not be null or empty");
        }

        this.requestor = userID;
        this.communicatorID = communicatorID;
        this.listAllUsers = listAllUsers;
        this.notFinishedOnly = notFinishedOnly;
        // The listExtendedInformation argument is stored as the instance state count flag.
        this.includeInstanceStateCounts = listExtendedInformation;
    }

    /**
     * Returns the identifier of the current user/workflow coordinator making this request
     *
     * @return The identifier of the current user/workflow coordinator making this request
     */
    public String getRequestor() {
        return this.requestor;
    }

    /**
     * Returns the communication identifier of the current user/workflow coordinator making this request
     *
     * @return The communication identifier of the current user/workflow coordinator making this request
     */
    public String getCommunicatorID() {
        return this.communicatorID;
    }

    public boolean isListAllUsers() {
        return this.listAllUsers;
    }

    public boolean isNotFinishedOnly() {
        return this.notFinishedOnly;
    }

    public boolean isIncludeInstanceStateCounts() {
        return this.includeInstanceStateCounts;
    }
}
