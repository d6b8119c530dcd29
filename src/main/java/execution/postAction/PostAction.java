/*
 * Defines the single callback run for a completed instance, given the session, the completion
 * event, the node and the iteration string.
 */
package execution.postAction;

import entity.ram.SessionRAM;

import execution.event.InstanceCompleteEvent;
import execution.node.ExecutableNode;

/**
 * An action run on the PostActionThread after an instance completes and before its completion is
 * handed to the controller.
 */
public interface PostAction {

    void execute(SessionRAM session, InstanceCompleteEvent evt, ExecutableNode node, String iteration);
}
