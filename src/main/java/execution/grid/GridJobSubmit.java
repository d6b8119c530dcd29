/*
 * Submits one grid job or job array through the plugin, registers each returned job with the grid
 * manager and fires the node's submit, queued or error events. A submission is created, optionally
 * given the first and last instance of an array through the setters, and then submit is called
 * once. Its creation time is compared with the node's restart time to detect that the submission
 * has gone stale. When nothing ends up queued, the execution locks taken for the jobs are given
 * back through the submit lock, and through user management when it is enabled. The grid manager
 * is then told that the submission is complete.
 */
package execution.grid;

import data.LoopIterator;

import execution.SubmitLock;
import execution.event.ExecutionListener;
import execution.event.NodeEvent;
import execution.node.ExecutableNode;
import execution.userManagement.UserManagement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import plgrid.GridJobSubmitInfo;
import plgrid.PipelineGridPlugin;

public class GridJobSubmit {

    /**
     * Constructer for a GridJobSubmit instance
     *
     * @param gridManager The GridManager instance of Pipeline
     * @param plugin The grid plugin to be used
     * @param gjt The GridJobTemplate instance containing the template for the job to be submitted
     */
    public GridJobSubmit(GridManager gridManager, PipelineGridPlugin plugin, GridJobTemplate gjt) {
        this.gridManager = gridManager;
        this.plugin = plugin;
        this.gridJobTemplate = gjt;
        // The creation time is the reference for isCancelled: a restart of the node after this
        // moment marks the submission as stale.
        startTime = System.currentTimeMillis();

        userManagement = UserManagement.getUserManagement();
    }

    public GridJobTemplate getGridJobTemplate() {
        return gridJobTemplate;
    }

    // True if the node was restarted after this submission was created
    public boolean isCancelled() {
        // The restart time is looked up by node name through the engine on each call, so a restart
        // during submit is seen by the later checks.
        return gridJobTemplate.getGridEngine().getNodeRestartTime(gridJobTemplate.getExecutableNode().getName()) > startTime;
    }

    /**
     * Together with setLastInstance, this sets the inclusive range of instances that get error
     * events for an array submission; both stay -1 until set.
     */
    public void setFirstInstance(int i) {
        firstInstance = i;
    }

    public void setLastInstance(int i) {
        lastInstance = i;
    }

    /**
     * success becomes true once at least one job is reported queued. While it stays false, locks
     * are released for the jobs minus those terminated here, and locksReleased stops the catch
     * block from releasing them a second time.
     */
    public void submit() {
        List<Integer> terminatedInstances = new LinkedList<>();
        boolean success = false;
        boolean locksReleased = false;
        ExecutableNode execNode = gridJobTemplate.getExecutableNode();
        ExecutionListener executionListener = gridJobTemplate.getExecutionListener();
        GridEngine ge = gridJobTemplate.getGridEngine();
        // One iterator, built from the template's iteration, is shared by every event fired below.
        LoopIterator iterator = new LoopIterator(gridJobTemplate.getIteration());

        // With the engine stopped, nothing is submitted: locks for all jobs of the submission are
        // released at once and completion is reported with an empty job id.
        if (ge.isRunning() == false) {
            gridManager.getSubmitLock().releaseExecutionLocks(gridJobTemplate.getSubmitInfo().getNumJobs());
            gridManager.jobSubmitComplete(this, "");
            return;
        }

        String jobId = "";

        try {
            if (isCancelled() == false) {
                GridJobSubmitInfo submitInfo = gridJobTemplate.getSubmitInfo();
                // Only a single-job submission fires SUBMIT here, for the template's instance;
                // array tasks only get the QUEUED event further down.
                if (submitInfo.getSubmissionType() != GridJobSubmitInfo.SUBMISSION_ARRAY) {
                    execNode.fireInstanceEvent(NodeEvent.TYPE.SUBMIT, iterator, gridJobTemplate.getInstance());
                }
                jobId = plugin.submitJob(submitInfo);
                logger.log(Level.INFO, "Job ID Returned {0}", jobId);
                // An empty answer, or one starting with ERROR, counts as a failure, and the answer
                // itself becomes the error text.
                if (jobId.length() > 0 && jobId.startsWith("ERROR") == false) {
                    if (submitInfo.getSubmissionType() == GridJobSubmitInfo.SUBMISSION_ARRAY) {
                        String first_task_id = "";
                        String last_task_id = "";

                        // The array answer is cut at the first '.', '-' and ':'. For 123.1-5:1 the
                        // first task is 1, the last is 5 and the base id becomes 123. An answer
                        // lacking any of these characters makes substring throw, which ends in the
                        // catch block.
                        first_task_id = jobId.substring(jobId.indexOf(".") + 1, jobId.indexOf("-"));
                        last_task_id = jobId.substring(jobId.indexOf("-") + 1, jobId.indexOf(":"));
                        jobId = jobId.substring(0, jobId.indexOf("."));

                        List<String> jobIds = new ArrayList<>();
                        List<Integer> instances = new ArrayList<>();

                        logger.log(Level.INFO, "Job Array {0}[{1}-{2}] submitted", new Object[]{jobId, first_task_id, last_task_id});
                        // Each task index, inclusive of both ends, gets its own template with that
                        // instance and is registered as base.index, e.g. 123.1 to 123.5. Tasks
                        // seen after a stop or restart are terminated at once and counted as
                        // terminated.
                        for (int i = Integer.valueOf(first_task_id); i <= Integer.valueOf(last_task_id); i++) {
                            GridJobTemplate gjt = new GridJobTemplate();
                            gjt.setExecutableNode(execNode);
                            gjt.setExecutionListener(executionListener);
                            gjt.setGridEngine(ge);
                            gjt.setInstance(i);
                            gjt.setSubmitInfo(submitInfo);
                            gjt.setIteration(gridJobTemplate.getIteration());

                            gridManager.addJob(new GridJob(jobId + "." + i, gjt));

                            if (ge.isRunning() && !isCancelled()) {
                                jobIds.add(jobId + "." + i);
                                instances.add(i);
                            } else {
                                gridManager.terminateJob(jobId + "." + i);
                                terminatedInstances.add(i);
                            }
                        }

                        if (!jobIds.isEmpty()) {
                            // The engine is checked again after the loop; if it stopped meanwhile,
                            // every kept task is terminated and its instance is added to the
                            // terminated list.
                            if (!ge.isRunning()) {
                                while (jobIds.isEmpty() == false) {
                                    String jId = jobIds.remove(0);
                                    gridManager.terminateJob(jId);
                                }
                                terminatedInstances.addAll(instances);
                            }
                            success = true;
                            execNode.fireJobsEvent(NodeEvent.TYPE.QUEUED, iterator, instances, jobIds);
                        }
                    } else {
                        logger.log(Level.INFO, "Job {0} submitted", jobId);
                        // The job is registered before the running and restart checks, so a job
                        // terminated below has also been registered with the grid manager.
                        gridManager.addJob(new GridJob(jobId, gridJobTemplate));

                        if (ge.isRunning() && isCancelled() == false) {
                            success = true;
                            execNode.fireJobEvent(NodeEvent.TYPE.QUEUED, iterator, gridJobTemplate.getInstance(), jobId);
                        } else {
                            gridManager.terminateJob(jobId);
                            terminatedInstances.add(gridJobTemplate.getInstance());
                        }
                    }
                } else {
                    // error
                    String error = jobId;
                    // A failure is reported only while the engine runs and the node was not
                    // restarted; otherwise nothing is reported, and the locks are still released
                    // below.
                    if (ge.isRunning() && isCancelled() == false) {
                        String errMsg = execNode.getSessionId() + " (" + execNode.getName() + "#" + gridJobTemplate.getInstance() + "):" + error;
                        logger.log(Level.SEVERE, errMsg);
                        System.err.println("Submit failed: " + errMsg);
                        fireSubmitError(execNode, iterator, error);
                    }
                }
            }

            // This covers cancellation before submitting, a plugin error and the case where every
            // job was terminated; instances already terminated are left out of the release count.
            if (!success) {
                locksReleased = true;
                releaseExecutionLocks(execNode, terminatedInstances);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (!success && !locksReleased) {
                releaseExecutionLocks(execNode, terminatedInstances);
            }
            if (!success && ge.isRunning() && isCancelled() == false) {
                fireSubmitError(execNode, iterator, ex.toString());
            }
        }

        // Here jobId is empty, the plugin's error text, or the job id (only its base part for an
        // array).
        gridManager.jobSubmitComplete(this, jobId);
    }

    /**
     * Releases the locks of the submission's jobs minus those already terminated.
     */
    private void releaseExecutionLocks(ExecutableNode execNode, List<Integer> terminatedInstances) {
        // Example: a submission of 10 jobs with 3 terminated instances releases 7 locks. At 0 or
        // below nothing is released, user management included.
        int numJobs = gridJobTemplate.getSubmitInfo().getNumJobs() - terminatedInstances.size();
        if (numJobs > 0) {
            SubmitLock submitLock = gridManager.getSubmitLock();
            submitLock.releaseExecutionLocks(numJobs);

            if (userManagement.isEnabled()) {
                userManagement.releaseExecutionLocks(execNode, terminatedInstances);
            }
        }
    }

    /**
     * Sends "Failed to submit job" with the error to the instance. Error events for an array go
     * out only when both bounds were set through the setters. Otherwise no instance gets one.
     */
    private void fireSubmitError(ExecutableNode execNode, LoopIterator iterator, String error) {
        String message = "Failed to submit job\n" + stripNonValidXMLCharacters(error);
        if (gridJobTemplate.getSubmitInfo().getSubmissionType() == GridJobSubmitInfo.SUBMISSION_ARRAY) {
            if (firstInstance != -1 && lastInstance != -1) {
                for (int i = firstInstance; i <= lastInstance; i++) {
                    execNode.fireErrorEvent(iterator, i, message);
                }
            }
        } else {
            execNode.fireErrorEvent(iterator, gridJobTemplate.getInstance(), message);
        }
    }

    private String stripNonValidXMLCharacters(String in) {
        if (in == null || in.length() == 0) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < in.length(); i++) {
            char ch = in.charAt(i);
            if (ch == 0x9 || ch == 0xA || ch == 0xD
                    || ch >= 0x20 && ch <= 0xD7FF
                    || ch >= 0xE000 && ch <= 0xFFFD
                    || ch >= 0x10000 && ch <= 0x10FFFF) {
                out.append(ch);
            }
        }
        return out.toString();
    }

    private final GridJobTemplate gridJobTemplate;
    private final GridManager gridManager;
    private final PipelineGridPlugin plugin;
    private final long startTime;
    /**
     * -1 means unset; fireSubmitError checks both before sending array error events.
     */
    private int firstInstance = -1;
    private int lastInstance = -1;
    private final UserManagement userManagement;
    private final static Logger logger = Logger.getLogger(GridJobSubmit.class.getName());
}
