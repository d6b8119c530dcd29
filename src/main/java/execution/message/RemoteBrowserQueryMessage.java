package execution.message;

import data.Filetype;

import java.util.LinkedList;
import java.util.List;

import messaging.AbstractMessage;

/**
 * The message for communication with the RemoteFileServer to browse through
 * the server.<br>
 */
public class RemoteBrowserQueryMessage extends AbstractMessage {
    static final long serialVersionUID = 1L;

    private String command;
    private List<Object> arguments;
    private List<Filetype> filetypes;

    /**
     * Creates a new RemoteBrowserQueryMessage.
     *
     */
    public RemoteBrowserQueryMessage(String source, String sink, String command, List<Object> arguments,
                                     List<Filetype> filetypes) {
        super(source, sink, "remoteBrowserQuery");

        this.command = command;
        this.arguments = arguments;
        this.filetypes = filetypes;
    }

    /**
     * Creates a new RemoteBrowserQueryMessage.
     *
     */
    public RemoteBrowserQueryMessage(String source, String sink, String command, List<Object> arguments) {
        super(source, sink, "remoteBrowserQuery");

        this.command = command;
        this.arguments = arguments;
        filetypes = new LinkedList<>();
    }

    /**
     * @return String - Returns the command of this RemoteBrowserQueryMessage
     */
    public String getCommand() {
        return command;
    }

    /**
     * @return List<Object> - Returns the arguments as a List of this
     * RemoteBrowserQueryMessage
     */
    public List<Object> getArguments() {
        return arguments;
    }

    /**
     * Returns the query-associated file types, if any.
     *
     * @return The associated file types
     */
    public List<Filetype> getFiletypes() {
        return this.filetypes;
    }

    /**
     * This message informs the RemoteFileServer it has to shut down.
     */
    public static class RemoteFileServerShutdownMessage extends RemoteBrowserQueryMessage {
        public RemoteFileServerShutdownMessage() {
            super("", "", null, null);
        }
    }
}
