/*
 * A queued event. Only the three-argument form can carry an error, and a non-null error makes
 * hasError true.
 */
package plgrid.event;

/**
 * The job waits for a slot; with an error it could not be queued.
 */
public class EventQueued extends GridEvent {

    public EventQueued(String jobId, String taskId) {
        super(jobId, taskId, null);
    }

    public EventQueued(String jobId, String taskId, String error) {
        super(jobId, taskId, error);
    }
}
