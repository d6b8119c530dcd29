/*
 * An immutable snapshot of one job's state code, exit status and start and finish times, all fixed
 * by the constructor.
 */
package plgrid;

/**
 * State of one job or array task as the engine reports it.
 */
public class GridJobInfo {

    /**
     * The same 1 to 4 codes that PipelineGridPlugin lists. getBulkJobInfo reports an id the engine
     * does not know with STATE_NOT_FOUND.
     */
    public static final int STATE_QUEUED = 1, STATE_RUNNING = 2, STATE_FINISHED = 3, STATE_NOT_FOUND = 4;

    private final String jobId;
    private final int state;
    private final int exitStatus;
    private final long startTime;
    private final long finishTime;

    public GridJobInfo(String jobId, int state, int exitStatus, long startTime, long finishTime) {
        this.jobId = jobId;
        this.state = state;
        this.exitStatus = exitStatus;
        this.startTime = startTime;
        this.finishTime = finishTime;
    }

    public String getJobId() {
        return jobId;
    }

    public int getState() {
        return state;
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
}
