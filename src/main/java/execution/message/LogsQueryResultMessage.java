/*
 * Reply message of type "logsQueryResult" that carries log text for one entity request and its
 * requestor. The constructor checks the requestor, then passes the entity request to
 * EntityRequest.validate_Instance before storing anything, and the getters return the stored
 * values unchanged.
 */
package execution.message;

import entity.EntityRequest;

import messaging.AbstractMessage;

public class LogsQueryResultMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;
    private final EntityRequest eReq;
    private final String requestor;
    private final String logs;

    public LogsQueryResultMessage(String source, String sink,
                                  EntityRequest eReq, String requestor, String command) {
        super(source, sink, "logsQueryResult");

        if (requestor == null || requestor.equals("")) {
            throw new IllegalArgumentException("requestor can not be null or empty");
        }

        EntityRequest.validate_Instance(eReq);
        this.eReq = eReq;
        this.requestor = requestor;
        // The value passed as command is what getLogs later returns.
        this.logs = command;
    }

    public EntityRequest getEntityRequest() {
        return this.eReq;
    }

    public String getRequestor() {
        return this.requestor;
    }

    public String getLogs() {
        return this.logs;
    }
}
