/*
 * The contract a grid engine adapter fulfils for the server: submitting single and array jobs,
 * querying state one by one, in bulk or by filter, killing jobs, pushing events to one listener,
 * and shutting down. States use the GridJobInfo codes. A failed submission is reported through the
 * returned text, not an exception.
 */
package plgrid;

import java.util.List;

/**
 * A grid engine as seen by the server. Job states: 1 queued, 2 running, 3 finished, 4 not found.
 */
public interface PipelineGridPlugin {

    /**
     * Returns the job id, "&lt;job&gt;.&lt;first&gt;-&lt;last&gt;:&lt;step&gt;" for an array job,
     * or a text starting with "ERROR" (or "") when the job could not be submitted.
     */
    String submitJob(GridJobSubmitInfo info);

    /**
     * The jobs the engine holds that match the filter; null when the list cannot be read.
     */
    List<GridJobInfo> getJobList(String complexResourceFilter);

    /**
     * One entry per id; an id the engine does not know comes back in state 4.
     */
    List<GridJobInfo> getBulkJobInfo(List<String> jobIds);

    /**
     * Null when the engine does not know the id.
     */
    GridJobInfo getJobInfo(String jobId);

    /**
     * A job id without a task number kills every task of an array job.
     */
    void killJob(String jobId, String username, boolean force);

    /**
     * The listener receives the queued, running and finished events of every job.
     */
    void setGridEventListener(GridEventListener listener);

    void shutdown();
}
