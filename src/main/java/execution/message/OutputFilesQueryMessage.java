package execution.message;

import entity.EntityRequest;

import messaging.AbstractMessage;

/**
 * Asks for the output files of one parameter of an entity, tagged with who asked so the reply can
 * be routed.
 */
public class OutputFilesQueryMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;

    private final String parameterId;

    private final String mdataParamId;

    private final String requestingManager;
    private final int requester;

    private final EntityRequest eReq;

    /**
     * Some unique aliases for the different kind of output file requests.
     */
    public final static int REQUESTER_PIPELINE_FRAME = 1;
    public final static int REQUESTER_OUTPUT_PANEL = 2;
    public final static int REQUESTER_POPUP_MANAGER = 3;
    public final static int REQUESTER_DATA_SINK_OUTPUT_PANEL = 4;

    /**
     * Create a new output files query message by including the entity request for which we want
     * to query about. This message also encapsulates the parameter to which one wishes to see the
     * output files of as well as the name of the manager requesting the output files.
     *
     */
    public OutputFilesQueryMessage(String source, String sink, EntityRequest eReq, String parameterId,
                                   String mdataParamId, String requestingManager, int requester) {
        super(source, sink, "outputFilesQuery");

        // These null checks run before validate_Instance, so they report first when both would
        // fail.
        if (parameterId == null) {
            throw new IllegalArgumentException("Parameter id can't be null");
        }

        if (requestingManager == null) {
            throw new IllegalArgumentException("Requesting manager name can't be null");
        }

        EntityRequest.validate_Instance(eReq);

        this.eReq = eReq;
        this.parameterId = parameterId;
        this.requestingManager = requestingManager;
        this.requester = requester;

        this.mdataParamId = mdataParamId;
    }

    /**
     * In case we do not know about the meta data parameter id, then we can simply use the
     * fact that this constructor puts mdataParamId to null.
     */
    public OutputFilesQueryMessage(String source, String sink, EntityRequest eReq, String parameterId,
                                   String requestingManager, int requester) {
        this(source, sink, eReq, parameterId, null, requestingManager, requester);
    }

    /**
     * Method returns the entity corresponding to this request.
     *
     * @return The entity request
     */
    public EntityRequest getEntityRequest() {
        return this.eReq;
    }

    /**
     * Returns the id of the parameter for which we want the output files
     *
     * @return The parameter id
     */
    public String getParameterId() {
        return this.parameterId;
    }

    /**
     * Get the id of the metadata parameter, which is related to the current parameter
     *
     * @return The metadata parameter that the output files querier is interested in
     */
    public String getMetadataParameterId() {
        return this.mdataParamId;
    }

    /**
     * Returns the name of the managers that requested the output files
     *
     * @return The name of the manager
     */
    public String getRequestingManager() {
        return this.requestingManager;
    }

    /**
     * Gets the type of the requester for this output file request.
     *
     * @return The requester type
     */
    public int getRequester() {
        return this.requester;
    }
}
