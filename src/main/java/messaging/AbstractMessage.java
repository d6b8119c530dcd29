/*
 * Holds the parts of one message passed between managers: sender name, recipient names, text body,
 * an optional attached object and two reply-to lists. Every constructor copies the recipients into
 * a list owned by the message, and setTo clears and refills that same list, so anyone holding the
 * result of getTo sees later changes. Remote reply-to entries are stored as bare manager names and
 * become NetworkSourceStruct values only when read, all using the communicator taken from the
 * sender. The user name is taken from Constants.UserName when the message is built.
 */
package messaging;

import java.util.LinkedList;
import java.util.List;

import network.NetworkSourceStruct;

import pipeline.Constants;

public abstract class AbstractMessage implements Message {

    private String username = Constants.UserName;
    private String from;
    private String webClientID;
    /**
     * Final and never null. A message built without a sink gets an empty list of its own.
     */
    private final List<String> to;
    private final String message;
    /**
     * Set only by the constructors that take an object, even when that object is null.
     * containsObject therefore reports which constructor was used, not whether getObject is
     * non-null.
     */
    private boolean hasObject = false;
    private Object object = null;
    /**
     * Holds communicator and manager pairs, each encoded as one string by
     * NetworkSourceStruct.generateNetworkSource.
     */
    private List<String> replyToLocal = new LinkedList<String>();
    /**
     * Holds bare manager names; getReplyToRemote attaches the communicator only when the list is
     * read.
     */
    private List<String> replyToRemote = new LinkedList<String>();

    /**
     * With no sink the recipient list is empty, which CommandManager treats as a message for every
     * subscriber.
     */
    protected AbstractMessage(String source, String messageBody) {
        this.from = source;
        this.message = messageBody;
        this.to = new LinkedList<String>();
    }

    protected AbstractMessage(String source, List<String> sink, String messageBody) {
        if (sink == null) {
            throw new IllegalArgumentException("The the list of sink managers may not be null");
        }

        this.from = source;
        this.to = new LinkedList<String>();
        // The caller's list is copied, so later changes to it do not reach this message.
        this.to.addAll(sink);
        this.message = messageBody;
    }

    protected AbstractMessage(String source, String sink, String messageBody) {
        if (sink == null) {
            throw new IllegalArgumentException("The the sink manager may not be null");
        }
        this.from = source;
        List<String> sinkTemp = new LinkedList<String>();
        sinkTemp.add(sink);
        this.to = new LinkedList<String>();
        this.to.add(sink);
        this.message = messageBody;

    }

    protected AbstractMessage(String source, String messageBody, Object obj) {
        this.from = source;
        this.to = new LinkedList<String>();
        this.message = messageBody;
        this.hasObject = true;
        this.object = obj;
    }

    protected AbstractMessage(String source, List<String> sink, String messageBody, Object obj) {
        if (sink == null) {
            throw new IllegalArgumentException("The the list of sink managers may not be null");
        }

        this.from = source;
        this.to = new LinkedList<String>();
        this.to.addAll(sink);
        this.message = messageBody;
        this.hasObject = true;
        this.object = obj;
    }

    protected AbstractMessage(String source, String sink, String messageBody, Object obj) {
        if (sink == null) {
            throw new IllegalArgumentException("The the sink managers may not be null");
        }

        this.from = source;
        List<String> sinkTemp = new LinkedList<String>();
        sinkTemp.add(sink);
        this.to = new LinkedList<String>();
        this.to.add(sink);
        this.message = messageBody;
        this.hasObject = true;
        this.object = obj;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getTo() {
        // Returns the internal list itself, so a caller that changes it changes the message's
        // recipients.
        return to;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFrom() {
        return from;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean containsObject() {
        return hasObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject() {
        return object;
    }

    @Override
    public String getWebClientID() {
        return this.webClientID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Example: a message from "A" to ["B"] with body "stop" and no object gives
        // "A->[B]\nstop\nnull\n".
        StringBuilder sb = new StringBuilder();
        sb.append(from);
        sb.append("->");
        sb.append(to);
        sb.append("\n");
        sb.append(message);
        sb.append("\n");
        sb.append(object);
        sb.append("\n");

        return sb.toString();
    }

    @Override
    public void setFrom(String newFrom) {
        this.from = newFrom;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReplyToRemote(List<String> replyTo) {
        // Keeps the given list itself rather than a copy. A null here is replaced by an empty list
        // the next time getReplyToRemote or getUnformattedReplyToRemote runs.
        this.replyToRemote = replyTo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReplyToRemoteUsingNSS(List<NetworkSourceStruct> nssReplyTo) {
        if (replyToRemote == null) {
            replyToRemote = new LinkedList<String>();
        }
        // Only the manager part of each struct is kept. Its communicator is dropped, and on read
        // it is replaced by the sender's.
        for (NetworkSourceStruct nss : nssReplyTo) {
            replyToRemote.add(nss.sourceManager);
        }
    }

    @Override
    public void setWebClientID(String webClientID) {
        this.webClientID = webClientID;
    }

    @Override
    public void addReplyToRemote(String reply) {
        this.replyToRemote.add(reply);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<NetworkSourceStruct> getReplyToRemote() {
        if (replyToRemote == null) {
            replyToRemote = new LinkedList<String>();
        }
        List<NetworkSourceStruct> nssList = new LinkedList<NetworkSourceStruct>();

        // The communicator comes from a struct built from the sender string, so every entry
        // returned shares it. For example, two stored names give two structs with the same
        // communicatorID.
        NetworkSourceStruct nss = new NetworkSourceStruct(from);
        String commID = nss.communicatorID;

        for (String reply : replyToRemote) {
            nssList.add(new NetworkSourceStruct(commID, reply));
        }
        return nssList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getUnformattedReplyToRemote() {
        if (replyToRemote == null) {
            replyToRemote = new LinkedList<String>();
        }

        return replyToRemote;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReplyToLocal(List<String> replyTo) {
        // Keeps the given list itself. A null here is replaced by an empty list the next time
        // getReplyToLocal runs.
        this.replyToLocal = replyTo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addReplyToLocal(String communicatorID, String managerName) {
        // Encodes the pair as one string so it can sit in the same list as entries given through
        // setReplyToLocal.
        String reply = NetworkSourceStruct.generateNetworkSource(communicatorID,
                managerName);
        replyToLocal.add(reply);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getReplyToLocal() {
        if (replyToLocal == null) {
            replyToLocal = new LinkedList<String>();
        }
        return replyToLocal;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void setTo(List<String> newTo) {
        // Clears and refills the list instead of replacing it, because the field is final. Passing
        // getTo() itself would empty the list before the copy, leaving no recipients.
        this.to.clear();
        this.to.addAll(newTo);
    }

    @Override
    public void setTo(String newTo) {
        this.to.clear();
        this.to.add(newTo);
    }
}
