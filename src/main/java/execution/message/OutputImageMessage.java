package execution.message;

import data.ModuleInstanceVolume;

import java.util.List;

import messaging.AbstractMessage;

/**
 * Asks for data and an image for selected module instance volumes of a session.
 */
public class OutputImageMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;

    private final String sessionID;
    private final List<ModuleInstanceVolume> moduleinstances;
    private final String requestor;

    /**
     * Constructor for the output image message.
     *
     * @param source                The source of the message
     * @param sink                  The sink of the message
     * @param sessionID             The sessionID of the execution session
     * @param moduleinstancevolumes The moduleinstances and volumes of interest
     * @param requestor             The user that requested this message
     */
    public OutputImageMessage(String source, String sink, String sessionID,
                              List<ModuleInstanceVolume> moduleinstancevolumes, String requestor) {
        super(source, sink, "outputImage");

        // Rejects both null and "", so handlers never see an empty session id or requestor.
        if (sessionID == null || sessionID.equals("")) {
            throw new IllegalArgumentException("sessionID can not be null or empty");
        }

        if (requestor == null || requestor.equals("")) {
            throw new IllegalArgumentException("requestor can not be null or empty");
        }

        this.sessionID = sessionID;
        // The volume list is not checked, so it may be null or empty. The reference is kept as
        // given.
        this.moduleinstances = moduleinstancevolumes;
        this.requestor = requestor;
    }

    /**
     * Method returns the session for which we wish to see the output files
     *
     * @return The session id
     */
    public String getSessionID() {
        return this.sessionID;
    }

    /**
     * Method that returns the list of module-instance-volume combinations
     * of which we whish to retrieve the data and an image.
     *
     * @return The module-instances-volume combinations
     */
    public List<ModuleInstanceVolume> getModuleInstances() {
        return this.moduleinstances;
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
