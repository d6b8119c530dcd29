package execution.message;

import data.ModuleInstanceVolume;

import java.util.List;

import messaging.AbstractMessage;

/**
 * Answer to an output image request. Its type string is "outputImageResponse", and handlers must
 * match that exact value.
 */
public class OutputImageResultMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;

    private final String sessionID;
    private final List<ModuleInstanceVolume> moduleinstances;

    /**
     * Constructor for the output image response message
     *
     * @param source                     The source of the message
     * @param sink                       The sink of the message
     * @param sessionID                  The sessionID of the session that is inspected
     * @param moduleinstancesAndVolumes List containing the module instances together with volume(s)
     */
    public OutputImageResultMessage(String source, String sink, String sessionID,
                                    List<ModuleInstanceVolume> moduleinstancesAndVolumes) {
        super(source, sink, "outputImageResponse");

        if (sessionID == null || sessionID.equals("")) {
            throw new IllegalArgumentException("sessionID can not be null or empty");
        }

        this.sessionID = sessionID;
        this.moduleinstances = moduleinstancesAndVolumes;
    }

    /**
     * Method returns the session for with we got the session info
     *
     * @return The session id
     */
    public String getSessionID() {
        return this.sessionID;
    }

    /**
     * Returns the module-instance-volumes of which we had requested
     * an output image thumbnail
     *
     * @return The moduleID-instance-volume combinations
     */
    public List<ModuleInstanceVolume> getModuleInstances() {
        return this.moduleinstances;
    }

    @Override
    public String toString() {
        // The list is printed through its own toString, so a null list shows as "null".
        return "OutputImageResultMessage [sessionID=" + sessionID + ", moduleinstances=" + moduleinstances + "]";
    }

}
