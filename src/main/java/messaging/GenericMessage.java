package messaging;

import java.util.List;

/**
 * Generic implementation for messages being passed around the system. Holds
 * references to a source, one or multiple sinks and a message string. Can
 * also contain any Java Serializable Object
 *
 */
public class GenericMessage extends AbstractMessage {

    /**
     * The version id is fixed at 1. Serialized messages stay readable while it is unchanged; a
     * different value makes deserialising an instance written with the old id fail with
     * InvalidClassException.
     */
    static final long serialVersionUID = 1L;

    public GenericMessage(String source, String sink, String messageBody, Object obj) {

        super(source, sink, messageBody, obj);
    }

    public GenericMessage(String source, List<String> sink, String messageBody, Object obj) {

        super(source, sink, messageBody, obj);
    }

    public GenericMessage(String source, List<String> sink, String messageBody) {
        super(source, sink, messageBody);
    }

    public GenericMessage(String source, String messageBody) {
        super(source, messageBody);
    }
}
