/*
 * Callbacks for receiving node events and completion notices for entity requests.
 */
package execution.event;

import entity.EntityRequest;

public interface ExecutionListener {
    void executionEvent(NodeEvent event);
    void nodeComplete(EntityRequest request);
}
