/*
 * Holds one completion event with its node, loop iterator and a list of post actions added one at
 * a time; the no-argument constructor leaves all three references null.
 */
package execution.postAction;

import data.LoopIterator;

import execution.event.InstanceCompleteEvent;
import execution.node.ExecutableNode;

import java.util.LinkedList;
import java.util.List;

/**
 * Groups the post actions to run for a single instance completion event.
 * A collection without an event is used to signal shut down.
 */
public class PostActionCollection {
    private final InstanceCompleteEvent evt;
    private final ExecutableNode execNode;
    private final LoopIterator iterator;
    /**
     * LinkedList keeps actions in the order they were added, and getActions returns this same
     * list, so later additions show through it.
     */
    private final List<PostAction> actions = new LinkedList<>();
    
    /**
     * A collection built here returns null from getEvt, getNode and getIteration.
     */
    public PostActionCollection() {
        this.execNode = null;
        this.evt = null;
        this.iterator = null;
    }

    public PostActionCollection(
            InstanceCompleteEvent evt,
            ExecutableNode execNode,
            LoopIterator iterator) {
        this.evt = evt;
        this.execNode = execNode;
        this.iterator = iterator;
    }

    public void addAction(PostAction action) {
        actions.add(action);
    }
    public List<PostAction> getActions() {
        return actions;
    }
    public InstanceCompleteEvent getEvt() {
        return evt;
    }
    public ExecutableNode getNode() {
        return execNode;
    }
    /**
     * Gives null when no iterator was passed, otherwise the iterator's toString text.
     */
    public String getIteration() {
        return iterator != null ? iterator.toString() : null;
    }
    
}
