/*
 * A running event with no extra data; its error is always null.
 */
package plgrid.event;

/**
 * The job started on a slot.
 */
public class EventRunning extends GridEvent {

    public EventRunning(String jobId, String taskId) {
        super(jobId, taskId, null);
    }
}
