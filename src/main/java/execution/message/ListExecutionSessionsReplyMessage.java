package execution.message;

import entity.ram.SessionRAM;

import java.util.List;

import messaging.AbstractMessage;

/**
 * Reply to a "listSessions" request.
 */
public class ListExecutionSessionsReplyMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;

    private final List<SessionRAM> sessions;

    /**
     * Reply container for a list execution sessions request.
     * This is the reply to a "listSessions" query.
     */
    public ListExecutionSessionsReplyMessage(String source,
                                             String sink, List<SessionRAM> sessions) {
        super(source, sink, "listSessionsReply");

        // The list is not checked, so it may be null. The reference is kept as given, so
        // getSessions returns the caller's own list.
        this.sessions = sessions;

    }

    /**
     * Method returns the list of execution sessions returned as a
     * result of the earlier "listSessions" query
     *
     * @return The sessions
     */
    public List<SessionRAM> getSessions() {
        return this.sessions;
    }
}
