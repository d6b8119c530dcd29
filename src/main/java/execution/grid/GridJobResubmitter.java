/*
 * Resubmits grid jobs that failed after submission, with at most one live worker per username.
 * resubmitJob calls prepare, which terminates the job and compares the instance's resubmission
 * count with a preference limit. Over the limit it fires an error event; otherwise it resets the
 * instance and raises the count, and the job goes to the user's worker. The worker's run loop
 * takes jobs from its map one at a time and runs a GridExecuteNodeCommand for each. Once the map
 * is empty it marks itself not live, under the same lock addJobIfLive takes.
 */
package execution.grid;

import data.LoopIterator;
import data.PreferencesConstants;

import entity.EntityRequest;
import entity.dao.InstanceDAO;

import execution.command.GridExecuteNodeCommand;
import execution.event.NodeEvent;
import execution.node.ExecutableNode;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Preferences;

import plgrid.GridJobSubmitInfo;

public class GridJobResubmitter implements Runnable {
    
    /**
     * Username to its current worker. A finished worker stays here until resubmitJob sees isLive
     * false and replaces it.
     */
    private static final Map<String, GridJobResubmitter> resubmitterMap = new ConcurrentHashMap<String, GridJobResubmitter>();
    private final Map<String, GridJobTemplate> resubmitJobs;
    
    /**
     * Volatile so resubmitJob can see a finished worker without taking the lock.
     */
    private volatile boolean isLive = true;
    private static final Logger logger = Logger.getLogger(GridJobResubmitter.class.getName());

    private GridJobResubmitter(String jobId, GridJobTemplate gjt) {
        resubmitJobs = new ConcurrentHashMap<String, GridJobTemplate>();
        addJob(jobId, gjt);
    }

    private boolean jobExists(String jobId) {
        return resubmitJobs.containsKey(jobId);
    }
    
    private void addJob(String jobId, GridJobTemplate gjt) {
        resubmitJobs.put(jobId, gjt);
    }

    /**
     * Synchronized with the empty check in run, so a job is either added before the worker decides
     * to stop or refused afterwards, never left in a worker that has quit.
     */
    private synchronized boolean addJobIfLive(String jobId, GridJobTemplate gjt) {
        if (!isLive) {
            return false;
        }
        addJob(jobId, gjt);
        return true;
    }

    @Override
    public void run() {
        String jobId;
        while (true) {
            Set<String> resubmitJobIds = resubmitJobs.keySet();
            Iterator<String> it = resubmitJobIds.iterator();
            // An apparently empty map is rechecked under the lock; if a job slipped in meanwhile,
            // the loop continues and picks it up.
            if (!it.hasNext()) {
                synchronized (this) {
                    if (resubmitJobs.isEmpty()) {
                        isLive = false;
                        break;
                    }
                }
                continue;
            }
            jobId = it.next();
            // Removing before executing lets the same job id be queued again while this run is in
            // progress.
            GridJobTemplate gjt = resubmitJobs.remove(jobId);
            
            Thread.currentThread().setName("GridJobResubmitter " + jobId);
            
            GridJobSubmitInfo gjsi = gjt.getSubmitInfo();
            // The command is built for the single stored instance, with the privilege flag and
            // native specification kept in the submit info.
            GridExecuteNodeCommand genc = new GridExecuteNodeCommand(
                    gjt.getExecutableNode(),
                    new LoopIterator(gjt.getIteration()),
                    gjt.getGridEngine(),
                    gjt.getExecutionListener(),
                    gjsi.getPrivilegeEscalation(),
                    gjsi.getNativeSpecification(),
                    gjt.getInstance());
            // execute the same job again after preparation
            genc.execute();
        }
        isLive = false;
    }

    private boolean isLive() {
        return isLive;
    }

    /**
     * Returns true only when the job id is already waiting in this username's live worker. It
     * returns false both when the job is accepted and when prepare refuses it.
     */
    public static boolean resubmitJob(String jobId, GridJobTemplate gjt) {
        String username = gjt.getExecutableNode().getUsername();
        GridJobResubmitter resubmitter = resubmitterMap.get(username);
        boolean alreadyExists = false;
        Thread t = null;
        // A new worker is created before prepare runs but is started only if prepare succeeds.
        if (resubmitter == null || !resubmitter.isLive()) {
            // if there is no active GridJobResubmitter thread for this username, create one
            resubmitter = new GridJobResubmitter(jobId, gjt);
            resubmitterMap.put(username, resubmitter);
            t = new Thread(resubmitter);
            t.setName("GridJobResubmitter " + jobId);
        }
        else {
            alreadyExists = resubmitter.jobExists(jobId);
        }

        // A job already waiting skips prepare, so its resubmission count is raised only once.
        if (!alreadyExists && prepare(jobId, gjt)) {
            // start the new resubmitter thread, or add the job to the active one of this username
            if (t != null) {
                t.start();
            }
            else if (!resubmitter.addJobIfLive(jobId, gjt)) {
                // the active resubmitter has just finished, so start a new one for this job
                resubmitter = new GridJobResubmitter(jobId, gjt);
                resubmitterMap.put(username, resubmitter);
                t = new Thread(resubmitter);
                t.setName("GridJobResubmitter " + jobId);
                t.start();
            }
        }
        else if (t != null) {
            // the new resubmitter was never started, so it must not be reused
            resubmitterMap.remove(username, resubmitter);
        }
        return alreadyExists;
    }

    /**
     * Example: with a limit of 3 and a stored count of 3, the instance is marked errored and false
     * is returned. With a count of 1, it is reset, the count becomes 2, INIT and BACKLOG events
     * fire, and true is returned.
     */
    private static boolean prepare(String jobId, GridJobTemplate gjt) {
        ExecutableNode execNode = gjt.getExecutableNode();
        int instance = gjt.getInstance();
        
        // ensure that the job is terminated
        GridManager gridManager = GridManager.getManager();
        gridManager.terminateJob(jobId);

        logger.log(Level.INFO, "Preparing to resubmit job {0}: Instance {1} of node {2} sessionId: {3}", new Object[]{jobId, gjt.getInstance(), execNode.getName(), execNode.getSessionId()});

        // reset state and num_resubmissions properties of the instance
        EntityRequest eReq = execNode.createEntityRequest(instance, gjt.getIteration());
        byte numResubmissions = InstanceDAO.getNumResubmissions(eReq);
        // Byte.parseByte throws NumberFormatException for a non-numeric or null preference value,
        // and that exception propagates out of resubmitJob.
        byte resubmissionsLimit = Byte.parseByte(Preferences.getPreferences().getPref(PreferencesConstants.KEY_GridLimitNumErroredJobResubmissions));
        if (numResubmissions >= resubmissionsLimit) {
            StringBuilder errMsg = new StringBuilder("This job had a problem and could not be executed on the grid.\n");
            // With a limit of 0 and no earlier resubmission, the sentence giving the retry count
            // is left out.
            if (numResubmissions > 0) {
                errMsg.append("Pipeline tried to resubmit this instance ");
                errMsg.append(numResubmissions);
                errMsg.append(" times, but all retries failed.\n");
            }
            errMsg.append("If you don't know the reason of failure, do not reset this workflow and contact your system administrator by providing this error message and the following job number: ");
            errMsg.append(jobId);
            execNode.fireErrorEvent(new LoopIterator(gjt.getIteration()), instance, errMsg.toString());
            logger.log(Level.INFO, "Num resubmissions reached the limit for job {0}. Marking the instance as \"Errored\".", jobId);
            return false;
        }
        else {
            InstanceDAO.reset(eReq);
            // The limit check keeps the count below the limit, itself a byte, before this
            // increment, so the stored count never exceeds 127.
            numResubmissions++;
            InstanceDAO.setNumResubmissions(eReq, numResubmissions);
            execNode.fireInstanceEvent(NodeEvent.TYPE.INIT, new LoopIterator(gjt.getIteration()), instance);
            execNode.fireEvent(NodeEvent.TYPE.BACKLOG, new LoopIterator(gjt.getIteration()));
            logger.log(Level.INFO, "Job {0} successfully prepared for resubmission", jobId);
            return true;
        }
    }
    
}
