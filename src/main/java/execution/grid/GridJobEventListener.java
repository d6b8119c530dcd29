package execution.grid;

import data.LoopIterator;
import data.PreferencesConstants;

import entity.dao.InstanceDAO;

import execution.event.NodeEvent;
import execution.node.ExecutableNode;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Preferences;

import plgrid.GridEventListener;
import plgrid.event.EventFinished;
import plgrid.event.EventQueued;
import plgrid.event.EventRunning;
import plgrid.event.GridEvent;

import util.ThreadPool;

/**
 * Receives batches of grid events and handles them on one thread, in arrival order, so a job's
 * queued, running and finished events are applied in the order the plugin sent them.
 */
public class GridJobEventListener implements GridEventListener {
    
    private static final Logger logger = Logger.getLogger(GridJobEventListener.class.getName());
    /**
     * Read once at construction; later preference changes do not affect this listener.
     */
    private final boolean usingSGEArrayJobs;
    private GridManager gridManager;
    private final ThreadPool threadPool = ThreadPool.createFixed(1, "GridJobEventListener");

    public GridJobEventListener() {
        usingSGEArrayJobs = Boolean.parseBoolean(Preferences.getPreferences().getPref(PreferencesConstants.KEY_GridUseArrayJobs));
    }

    @Override
    public void eventOccurred(List<GridEvent> events) {
        logger.log(Level.INFO, "{0} event(s) occured.", events.size());
        for (GridEvent evt : events) {
            threadPool.execute(new GridJobEventHandler(evt));
        }
    }

    
    public class GridJobEventHandler implements Runnable {

        private final GridEvent evt;

        public GridJobEventHandler(GridEvent evt) {
            this.evt = evt;
            // Handlers are created on the thread calling eventOccurred, which resolves the shared
            // GridManager on first use.
            if (gridManager == null) {
                gridManager = GridManager.getManager();
            }
        }
        
        @Override
        public void run() {
            try {
                // Pool threads are reused, so the name is set per event and reset to idle in the
                // finally block.
                Thread.currentThread().setName(this.getClass().getSimpleName() + ":: " + evt.getJobId() + "." + evt.getTaskId());
                logger.log(Level.INFO, "GridJobEventListener: Processing event {0}", evt.toString());
                // A service restart event is tied to no job, so every monitored job is verified
                // instead.
                if (evt.hasError() && evt.getError().equals("PLGridServiceRestart")) {
                    // the grid service was restarted, so resynchronize the monitored jobs
                    gridManager.getGridJobSyncThread().verifyMonitoredJobs();
                    return;
                }
                String jobId = evt.getJobId();
                // With array jobs a task id above 0 is appended, e.g. job "123" task "4" becomes
                // "123.4"; a null or 0 task keeps the plain id, and a non-numeric task ends in the
                // catch below.
                if (usingSGEArrayJobs) {
                    String taskId = evt.getTaskId();
                    if (taskId != null && Integer.valueOf(taskId) > 0) {
                        jobId += "." + taskId;
                    }
                }
                // Finished events go to GridManager even when no active job matches the id.
                if (evt instanceof EventFinished) {
                    EventFinished ef = (EventFinished) evt;
                    // report the finished job with its exit status and times
                    gridManager.jobFinished(jobId, ef.getExitStatus(), ef.getStartTime(), ef.getFinishTime(), true);
                    return;
                }
                
                Set<GridJob> gridJobs = gridManager.getJobs(jobId);
                if (!gridJobs.isEmpty()) {
                        if (evt instanceof EventRunning) {
                            jobRunning(gridJobs);
                        }
                        else if (evt instanceof EventQueued) {
                            jobQueued(gridJobs, evt.getError());
                        }
                        else {
                            System.err.println("Unknown type of event"+evt.getClass().toString());
                        }
                
                } else {
                    // Log when no active job is found
                    logger.log(Level.INFO, "There are no active jobs found for event {0}", evt.toString());
                }
            } catch (Exception ex) {
                String taskId = "";
                if (usingSGEArrayJobs) {
                    taskId = "." + evt.getTaskId();
                }
                System.err.println("GridJobEventListener: Failed to handle event " + evt.toString() + " JobId = " + evt.getJobId() + taskId);
                ex.printStackTrace();
            } finally {
                Thread.currentThread().setName(this.getClass().getSimpleName() + " (idle)");
            }
        }

        /**
         * An error resubmits the job; otherwise the QUEUED event is fired only if the restart
         * check passes and the engine is running.
         */
        private void jobQueued(Set<GridJob> gridJobs, String error) {
            for (GridJob gj : gridJobs) {
                String jobId = gj.getJobID();
                if (error == null) {
                    logger.log(Level.INFO, "Job {0} queued ", jobId);
                }

                GridJobTemplate gjt = gj.getGridJobTemplate();
                ExecutableNode execNode = gjt.getExecutableNode();

                int instance = gjt.getInstance();
                if (error != null) {
                    logger.log(Level.SEVERE, "ERROR: Job {0} got an error \"{1}\" after submission.", new Object[]{jobId, error});
                    GridJobResubmitter.resubmitJob(jobId, gjt);
                } else if (checkForInstanceRestartRaceCondition(execNode, instance, gjt.getIteration())) {
                    // consider the submission successful only if the job's instance is not part
                    // of a node that is being restarted at the moment, to prevent a race condition
                    if (gjt.getGridEngine().isRunning()) {
                        execNode.fireJobEvent(NodeEvent.TYPE.QUEUED, new LoopIterator(gjt.getIteration()), instance, jobId);
                    }
                    // The job is recorded as queued whenever the restart check passes, even if the
                    // engine has stopped.
                    gridManager.addQueuedJob(String.valueOf(jobId));
                }
            }
        }

        private void jobRunning(Set<GridJob> gridJobs) {
            // Log when an active job starts to run
            for (GridJob gj : gridJobs) {
                String jobId = gj.getJobID();
                logger.log(Level.INFO, "Job {0} started to run", jobId);
                // Removed from the queued jobs before the restart check, so a skipped instance no
                // longer counts as queued.
                gridManager.removeQueuedJob(jobId);
                    
                GridJobTemplate gjt = gj.getGridJobTemplate();
                ExecutableNode execNode = gjt.getExecutableNode();

                // check if running state appropriate
                if (!checkForInstanceRestartRaceCondition(execNode, gjt.getInstance(), gjt.getIteration())) {
                    // skip the instance if it is part of a node that is being restarted
                    // at the moment, to prevent a race condition
                    continue;
                }
                if (gjt.getGridEngine().isRunning()) {
                    execNode.fireJobEvent(NodeEvent.TYPE.START, new LoopIterator(gjt.getIteration()), gjt.getInstance(), jobId);
                }
            }
        }
        
    }
    
    /**
     * Check whether events for the instance may be applied while its node may be restarting.
     *
     * @param execNode execution node
     * @param instance instance
     * @param iteration iteration of the instance
     * @return true if the node is neither restarting nor restarted, or the instance has a submission time,
     * otherwise false
     */
    private boolean checkForInstanceRestartRaceCondition(ExecutableNode execNode, int instance, String iteration) {
        // && binds tighter than ||, so the submission time is looked up only when the node is
        // restarting or restarted.
        if (!execNode.isRestarting() && !execNode.isRestarted()
                || InstanceDAO.getTime_submitted(execNode.createEntityRequest(instance, iteration)) != 0) {
            return true;
        }
        return false;
    }
    
}
