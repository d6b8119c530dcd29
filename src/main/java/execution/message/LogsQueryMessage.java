package execution.message;

import entity.EntityRequest;

import messaging.AbstractMessage;

/**
 * Asks for the logs of one entity on behalf of a requestor.
 */
public class LogsQueryMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;

    private final EntityRequest eReq;
    private final String requestor;

    /**
     * Constructor for the logs query message.
     *
     * @param source The source of the message
     * @param sink   The sink of the message
     */
    public LogsQueryMessage(String source, String sink, EntityRequest eReq, String requestor) {
        super(source, sink, "logsQuery");

        // This check runs before validate_Instance, so a null request is rejected with this
        // message.
        if (eReq == null) {
            throw new IllegalArgumentException("Entity request object cannot be null");
        }

        if (requestor == null || requestor.equals("")) {
            throw new IllegalArgumentException("requestor can not be null or empty");
        }

        // The request must also pass EntityRequest's own validation before the message is built.
        EntityRequest.validate_Instance(eReq);
        this.eReq = eReq;
        this.requestor = requestor;
    }

    /**
     * Method returns the entity corresponding to this request
     *
     * @return The entity request
     */
    public EntityRequest getEntityRequest() {
        return this.eReq;
    }

    /**
     * Returns the identifier of the user making this request
     *
     * @return The user identifier of this request
     */
    public String getRequestor() {
        return this.requestor;
    }
}
