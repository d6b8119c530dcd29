package execution.message;

import data.URL;

import entity.EntityRequest;

import java.util.List;

import messaging.AbstractMessage;

/**
 * Reply to an output files query. The requester field echoes the type code so the reply reaches
 * the right consumer.
 */
public class OutputFilesQueryResultMessage extends AbstractMessage {

    private final EntityRequest eReq;
    private final String parameterId;

    /**
     * The metadata fields are not final and are not set by the constructor. They stay null until
     * their setters are called.
     */
    private String metadataPId;

    private final List<URL> outputFiles;
    private List<URL> metadataFiles;

    private final int requester;

    static final long serialVersionUID = 1L;

    /**
     * Create a new reply message to an output files query
     *
     */
    public OutputFilesQueryResultMessage(String source, String sink, EntityRequest eReq, String parameterId,
                                         List<URL> outputFiles, int requester) {
        super(source, sink, "outputFilesQueryResult");

        if (parameterId == null) {
            throw new IllegalArgumentException("Parameter id can't be null");
        }

        if (outputFiles == null) {
            throw new IllegalArgumentException("You need to provide a list of output files");
        }

        EntityRequest.validate_Instance(eReq);

        this.eReq = eReq;
        this.parameterId = parameterId;
        this.outputFiles = outputFiles;
        this.requester = requester;
    }

    public EntityRequest getEntityRequest() {
        return this.eReq;
    }

    /**
     * Returns the list passed to the constructor, not a copy.
     */
    public List<URL> getOutputFiles() {
        return this.outputFiles;
    }

    /**
     * Returns null unless setMetadataFiles was called.
     */
    public List<URL> getMetadataFiles() {
        return metadataFiles;
    }

    public void setMetadataFiles(List<URL> metadataFiles) {
        this.metadataFiles = metadataFiles;
    }

    public String getParameterId() {
        return this.parameterId;
    }

    /**
     * Returns the id of the metadata parameter for which the name of this mdata file is equal to
     *
     * @return The metadata parameter id for which the name of the file equals the name of this file
     */
    public String getMetadataParameterId() {
        // Returns null unless setMetadataParameterId was called.
        return this.metadataPId;
    }

    /**
     * Sets the id of the metadata parameter id for which the name of this metadata file equals
     * the name of the mdata file (if there was one)
     *
     * @param metadataPId The metadata parameter id
     */
    public void setMetadataParameterId(String metadataPId) {
        this.metadataPId = metadataPId;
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
