/*
 * The base of the engine's job events: an immutable job id, an optional task id and an optional
 * error text. Subclasses add the event kind and any data.
 */
package plgrid.event;

/**
 * An engine event about one job, or one task of an array job (task id null for single jobs).
 */
public class GridEvent {

    private final String jobId;
    private final String taskId;
    private final String error;

    public GridEvent(String jobId, String taskId, String error) {
        this.jobId = jobId;
        this.taskId = taskId;
        this.error = error;
    }

    public String getJobId() {
        return jobId;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        // getSimpleName gives the runtime subclass, so new EventQueued("7", "3", "x") prints
        // EventQueued[jobId=7 taskId=3 error=x]. A null task id or error is left out.
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("[jobId=").append(jobId);
        if (taskId != null) {
            sb.append(" taskId=").append(taskId);
        }
        if (error != null) {
            sb.append(" error=").append(error);
        }
        return sb.append("]").toString();
    }
}
