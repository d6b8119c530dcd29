/*
 * The last event of a job or task, carrying its exit status and start and finish times. Its error
 * is always null, so hasError is false.
 */
package plgrid.event;

/**
 * The job ended; times are in milliseconds.
 */
public class EventFinished extends GridEvent {

    private final int exitStatus;
    private final long startTime;
    private final long finishTime;

    public EventFinished(String jobId, String taskId, int exitStatus, long startTime, long finishTime) {
        super(jobId, taskId, null);
        this.exitStatus = exitStatus;
        this.startTime = startTime;
        this.finishTime = finishTime;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    @Override
    public String toString() {
        // Adds its own fields after GridEvent's text, e.g. EventFinished[jobId=7
        // taskId=2][exitStatus=0 startTime=5 finishTime=9].
        return super.toString() + "[exitStatus=" + exitStatus + " startTime=" + startTime + " finishTime=" + finishTime + "]";
    }
}
