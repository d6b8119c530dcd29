/*
 * Runs in the background to reconcile the database's active jobs, the grid manager's job lists and
 * the plugin's view of jobs. Each pass sleeps, then reports finished jobs and hands long-missing
 * ones to resubmission. It then drops grid manager jobs no longer active in the database, drops
 * queued entries the plugin no longer reports as queued, and force-kills recorded killed jobs the
 * plugin still reports. It can optionally end by terminating plugin jobs unknown to the database.
 * Removals wait a few seconds and re-read their source before acting, so entries that appear
 * during the pause are kept. Preferences are read only in the constructor.
 */
package execution.grid;

import data.PreferencesConstants;

import entity.dao.InstanceDAO;
import entity.dao.KilledJobsDAO;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Preferences;

import plgrid.GridJobInfo;
import plgrid.PipelineGridPlugin;

public class GridJobSyncThread extends Thread {
    /**
     * Constructor
     * @param gridManager A reference to the GridManager
     * @param plugin The plugin to the grid 
     */
    public GridJobSyncThread(GridManager gridManager, PipelineGridPlugin plugin) {
        setName("GridJobSyncThread");
        this.gridManager = gridManager;
        this.plugin = plugin;
        prefs = Preferences.getPreferences();
        // This string filters the plugin job lists in verifyMonitoredJobs and getPluginJobIds.
        complexVarString = prefs.getPref(PreferencesConstants.KEY_GridComplexResourceAttributes);
        // If the complex variable list is empty put a default one
        if(complexVarString.length() == 0) {
            // The default is a single key=value pair: the job name prefix key followed by its
            // configured value.
            complexVarString = PreferencesConstants.KEY_GridJobNamePrefix + "=" + Preferences.getPreferences().getPref(PreferencesConstants.KEY_GridJobNamePrefix);
        }
        // Both flags are false unless the preference text is true, in any case, as
        // Boolean.parseBoolean requires.
        enableMonitoredJobVerification = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_GridEnableMonitoredJobVerification));
        useSGEArrayJobs = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_GridUseArrayJobs));
    }
    
    /**
     * Main thread method
     */
    @Override
    public void run() {
        long sleepTime = 30000L; // 30 seconds
        // If monitored job verification is enabled the Job Sync thread first verifies all monitored jobs
        // Any not monitored jobs will be terminated
        if(enableMonitoredJobVerification) {
            // A -1 result, meaning the plugin returned no job list, ends the thread before the
            // first sync pass; calls inside the loop ignore the result.
            if (verifyMonitoredJobs() != 0) {
                logger.log(Level.INFO,"Stopping Job Sync Thread.");                
                return;
            }
        }
        
        while(continueToRun) {
            long startTime = System.currentTimeMillis();
            logger.log(Level.INFO, "Job Sync will start around at {0}",new Date(System.currentTimeMillis() + sleepTime));
            
            // An interrupted sleep is only printed, and the pass runs early.
            try {
                Thread.sleep(sleepTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
                
            logger.log(Level.INFO, "Sync started");
            // Performs a synchronization between the local jobs and the external job plugin
            syncDBWithPlugin();
            // Performs a synchronization between GridManager and Pipeline database
            syncGridManagerJobsWithDB();
            // Performs a synchronization between the queued jobs and the external job plugin
            syncQueuedJobs();
            // Checks that killed jobs are gone from the plugin and force-kills the rest
            syncKilledJobs();

            // If strict monitored job enforcement is enabled:
            // Check if there are any not monitored jobs and terminate them.
            if(enableMonitoredJobVerification) {
                verifyMonitoredJobs();
            }
            logger.log(Level.INFO, "Sync complete [{0}ms]",(System.currentTimeMillis()-startTime));
            // Prolong the time between verifications up to a certain limit.
            if (sleepTime < 2 * 60 * 1000) sleepTime += 10000L;
        }
        logger.log(Level.WARNING, "Job Sync Thread finished.");
    }
    
    /**
     * Terminates plugin jobs that are not monitored by Pipeline.
     * @return -1 if the job list could not be retrieved from the plugin, 0 otherwise
     */
    public int verifyMonitoredJobs() {
        // With no filter string nothing is checked and 0 is returned, so the thread keeps running.
        if (complexVarString == null || complexVarString.length() == 0) {
            logger.log(Level.INFO,"Job Sync didn't start to verify monitored jobs because there are no complex variables specified ( harmless )");
            return 0;
        }
        logger.log(Level.INFO, "Job Sync started to verify monitored jobs");
        
        int count = 0;
        try {
            List<GridJobInfo> pluginJobs = plugin.getJobList(complexVarString);
            Set<String> dbJobIds = InstanceDAO.getActiveJobIDs(false);

            if(pluginJobs == null) {
                logger.log(Level.INFO, "Job Sync wasn't able to retrieve list of jobs from plugin.");
                return -1;
            }

            List<String> toBeDeleted = new LinkedList<>();
            for (GridJobInfo j : pluginJobs) {
                int state = j.getState();
                // Only jobs the plugin still reports as present are candidates. With array jobs
                // off, a task id like 123.4 is cut to 123 before the lookup.
                if (state != GridJobInfo.STATE_NOT_FOUND && state != GridJobInfo.STATE_FINISHED) {
                    String jobId = j.getJobId();
                    if (useSGEArrayJobs == false && jobId.contains(".")) {
                        jobId = jobId.substring(0, jobId.indexOf("."));
                    }
                    if (jobNeedsToBeDeleted(jobId,dbJobIds)) {
                        toBeDeleted.add(jobId);
                    }
                }
            }

            // Candidates are confirmed after a 5 second pause with a fresh read of the database,
            // so a job whose id was stored in the meantime is spared. Exceptions are printed, and
            // the method still returns 0.
            if (!toBeDeleted.isEmpty()) {
                Thread.sleep(5000);

                dbJobIds = InstanceDAO.getActiveJobIDs(false);
                for (String jobId : toBeDeleted) {
                    if (jobNeedsToBeDeleted(jobId, dbJobIds)) {
                        logger.log(Level.INFO, "Pipeline job {0} was terminated because it was not monitored by Pipeline", jobId);
                        gridManager.terminateJob(jobId);
                        count++;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "Job Sync finished monitored job verification. Jobs terminated: {0}", count);
        return 0;
    }

    private void syncDBWithPlugin() {
        logger.log(Level.INFO, "\"DB with plugin\" sync started.");
        long funcStartTime = System.currentTimeMillis();

        // The ids are copied into a list because they are taken off the front in batches of
        // MAX_NUM_BULK_JOBS.
        List<String> dbJobIds = new LinkedList<>();
        dbJobIds.addAll(InstanceDAO.getActiveJobIDs(false, true));

        int totalJobs = dbJobIds.size();
        logger.log(Level.INFO, "\"DB with plugin\" found {0} jobs in database.",totalJobs);

        Set<String> notFoundJobs = new HashSet<>();
        if (!dbJobIds.isEmpty()) {
            // Each pass ends when the list is drained, and ids the plugin reports as not found
            // form the next pass. On passes with retries 0 to 2 they are only requeued; on the
            // fourth pass they go to resubmission. A job is therefore resubmitted only after it
            // was missing four times, with a 3 second pause before each retry.
            int notFoundJobCheckRetries = 0;
            int i = 0;
            do {
                List<String> bulkJobs = new LinkedList<>();
                // The inner loop always takes at least one id, which holds because the outer loop
                // only runs on a non-empty list. For example, 120 ids are sent as 50, 50 and 20,
                // logged as 0-50, 50-100 and 100-120. i keeps counting across retry passes, so
                // ranges logged on a retry start past the total.
                do {
                    bulkJobs.add(dbJobIds.remove(0));
                } while (dbJobIds.isEmpty() == false && bulkJobs.size() < MAX_NUM_BULK_JOBS);
                logger.log(Level.INFO, "\"DB with plugin\" is trying to sync job indexes {0}-{1} out of {2}", new Object[]{i * MAX_NUM_BULK_JOBS, i * MAX_NUM_BULK_JOBS + bulkJobs.size(), totalJobs});

                try {
                    List<GridJobInfo> pluginJobs = plugin.getBulkJobInfo(bulkJobs);

                    for (GridJobInfo jobInfo : pluginJobs) {
                        String jobId = jobInfo.getJobId();
                        int state = jobInfo.getState();
                        if (state == GridJobInfo.STATE_FINISHED) {
                            // A finished job is reported to the grid manager with the exit status
                            // and the start and finish times from the plugin.
                            gridManager.jobFinished(jobId, jobInfo.getExitStatus(), jobInfo.getStartTime(), jobInfo.getFinishTime(), false);
                        } else if (state == GridJobInfo.STATE_NOT_FOUND) {

                            // notFoundJob is set only after notFoundJobCheckRetries > 0 ( takes care of scheduler delays - e.g. jobid in DB but not in job scheduler list of jobs )
                            if (notFoundJobCheckRetries < 3) {
                                notFoundJobs.add(jobId);
                            } else {
                                // Only grid jobs whose id matches exactly are resubmitted, each
                                // with its own template. resubmitJob returning false is logged as
                                // newly scheduled, and true as already scheduled.
                                Set<GridJob> gridJobs = gridManager.getJobs(jobId);
                                for (GridJob gj : gridJobs) {
                                    if (gj.getJobID().equals(jobId)) {
                                        GridJobTemplate gjt = gj.getGridJobTemplate();
                                        if (!GridJobResubmitter.resubmitJob(jobId, gjt)) {
                                            logger.log(Level.INFO, "Job {0} was not found live. Scheduled for resubmission.", jobId);
                                        } else {
                                            logger.log(Level.INFO, "Job {0} was not found live but it is already scheduled for resubmission.", jobId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // A failed batch request drops that batch for this sync: its ids are neither
                    // reported finished nor requeued.
                    ex.printStackTrace();
                }

                i++;
                // When the current pass is drained, the not-found ids become the next pass. An
                // empty set ends the loop, and the 3 second pause runs even then.
                if (dbJobIds.isEmpty()) {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception ex) {
                    }
                    notFoundJobCheckRetries++;
                    dbJobIds.addAll(notFoundJobs);
                    notFoundJobs.clear();
                }
            } while (dbJobIds.isEmpty() == false);
        }
        logger.log(Level.INFO, "\"DB with plugin\" sync complete [{0}ms]",(System.currentTimeMillis()-funcStartTime));
    }

    /**
     * Returns false for any id active in the database, and true otherwise when array jobs are off.
     * With array jobs on, a task id such as 123.2 is kept while the grid manager tracks it. A base
     * id such as 123 is kept while 123.1 is in the database or tracked.
     */
    private boolean jobNeedsToBeDeleted(String jobId, Set<String> jobs) {
        if (!jobs.contains(jobId)) {
            if (useSGEArrayJobs == true) {
                if (jobId.contains(".")) {
                    // If this is a job index, make sure the GridManager does not own this job index
                    if (!gridManager.getJobs(jobId).isEmpty()) {
                        return false;
                    }
                } else {
                    // Check if at least the job index 1 is either in the database or 
                    // tracked by the GridManager -> do not terminate the whole job array 
                    String jobIdWithTaskId = jobId + "." + 1;
                    if (jobs.contains(jobIdWithTaskId)
                            || !gridManager.getJobs(jobIdWithTaskId).isEmpty()) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private void syncKilledJobs() {
        logger.log(Level.INFO, "\"Killed jobs\" sync started");
        long startTime = System.currentTimeMillis();

        // Cutoff of 3 minutes before now
        Map<String, String> killedJobIdUsernameMap = KilledJobsDAO.getIDs(startTime - 180000L);
        List<String> forceKillJobs = new LinkedList<>();
        LinkedList<String> killedJobIds = new LinkedList<>();

        // The map goes from job id to the username later passed to the forced kill.
        killedJobIds.addAll(killedJobIdUsernameMap.keySet());
        int i = 0;
        int totalJobs = killedJobIds.size();
        logger.log(Level.INFO, "\"Killed jobs\" found {0} killed jobs in database.",totalJobs);
        if (!killedJobIds.isEmpty()) {
            do {
                List<String> bulkJobs = new LinkedList<>();
                do {
                    bulkJobs.add(killedJobIds.remove(0));
                } while (killedJobIds.isEmpty() == false && bulkJobs.size() < MAX_NUM_BULK_JOBS);
                logger.log(Level.INFO, "\"Killed jobs\" is trying to sync job indexes {0}-{1} out of {2}", new Object[]{i * MAX_NUM_BULK_JOBS, i * MAX_NUM_BULK_JOBS + bulkJobs.size(), totalJobs});

                try {
                    List<GridJobInfo> gjiList = plugin.getBulkJobInfo(bulkJobs);

                    for (GridJobInfo gji : gjiList) {
                        String jobId = gji.getJobId();
                        int state = gji.getState();

                        // A finished or missing job counts as gone: its killed-job record is
                        // deleted and it leaves the map, so the loop below skips it.
                        if (state == GridJobInfo.STATE_FINISHED || state == GridJobInfo.STATE_NOT_FOUND) {
                            KilledJobsDAO.delete(jobId);
                            killedJobIdUsernameMap.remove(jobId);
                        }
                    }

                    // Anything that is left in this batch was definitely not killed -> kill it
                    for (String jobId : bulkJobs) {
                        if (!killedJobIdUsernameMap.containsKey(jobId)) {
                            continue;
                        }
                        String username = killedJobIdUsernameMap.get(jobId);
                        // Ids the plugin left out of its answer also stay in the map and are
                        // force-killed too. The record is then updated, and the id is collected
                        // for one warning each at the end.
                        plugin.killJob(jobId, username, true);
                        KilledJobsDAO.update(jobId);
                        forceKillJobs.add(jobId);
                    }
                } catch (Exception ex) {
                    // If the bulk query or a kill throws, the rest of that batch is skipped for
                    // this pass.
                    ex.printStackTrace();
                }
                i++;
            } while (killedJobIds.isEmpty() == false);

            for (String jobId : forceKillJobs) {
                logger.log(Level.WARNING, "Job Sync: Forced the deletion of job {0}", jobId);
            }
        }
        logger.log(Level.INFO, "\"Killed jobs\" sync complete [{0}ms]",(System.currentTimeMillis()-startTime));
    }

    private void syncQueuedJobs() {
        logger.log(Level.INFO, "\"Queued jobs\" sync started");
        long startTime = System.currentTimeMillis();

        List<GridJob> gridManagerQueuedJobs = gridManager.getQueuedJobs();
        List<String> toBeDeleted = new LinkedList<>();

        for (GridJob gj : gridManagerQueuedJobs) {
            String jobId = gj.getJobID();
            GridJobInfo gji;
            try {
                gji = plugin.getJobInfo(jobId);
            } catch (Exception ex) {
                // the plugin did not answer: the job is looked at again on the next pass
                ex.printStackTrace();
                continue;
            }
            // A queued entry is a candidate when the plugin returns null or any state other than
            // QUEUED.
            if (gji != null) {
                if (gji.getState() != GridJobInfo.STATE_QUEUED) {
                    toBeDeleted.add(jobId);
                }
            } else {
                toBeDeleted.add(jobId);
            }
        }

        int count = 0;
        if (!toBeDeleted.isEmpty()) {
            try {
                // After a 10 second pause the queue is read again, and only candidates still
                // queued are removed; the plugin is not asked again. The first match takes the id
                // off the candidate list.
                Thread.sleep(10000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            gridManagerQueuedJobs = gridManager.getQueuedJobs();
            for (GridJob gj : gridManagerQueuedJobs) {
                String jobId = gj.getJobID();
                if (toBeDeleted.remove(jobId)) {
                    gridManager.removeQueuedJob(jobId);
                    count++;
                    logger.log(Level.INFO, "Job sync removed job {0} from queue list", jobId);
                }
            }
        }
        if(count > 0) logger.log(Level.INFO, "Job Sync removed {0} job(s) from GridManager", count);
        logger.log(Level.INFO, "\"Queued jobs\" sync complete [{0}ms]",(System.currentTimeMillis()-startTime));
    }

    private void syncGridManagerJobsWithDB() {
        logger.log(Level.INFO, "\"Grid Manager with DB\" sync started");
        long startTime = System.currentTimeMillis();
        List<GridJob> gridManagerJobs = gridManager.getActiveJobs();
        Set<String> databaseJobs = InstanceDAO.getActiveJobIDs(false);
        List<String> toBeDeleted = new LinkedList<>();

        for (GridJob gj : gridManagerJobs) {
            String jobId = gj.getJobID();
            // A grid manager job is a candidate when its id is missing from the database's active
            // ids.
            if (!databaseJobs.contains(jobId)) {
                toBeDeleted.add(jobId);
            }
        }

        int count = 0;
        if (!toBeDeleted.isEmpty()) {
            try {
                Thread.sleep(10000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // After a 10 second pause the database is read again. An id is removed only if it is
            // still absent there and the grid manager still has a job under it.
            databaseJobs = InstanceDAO.getActiveJobIDs(false);
            for (String jobId : toBeDeleted) {
                if (!databaseJobs.contains(jobId) && !gridManager.getJobs(jobId).isEmpty()) {
                    gridManager.removeJob(jobId);
                    logger.log(Level.INFO, "Job Sync removed job {0} from GridManager", jobId);
                    count++;
                }
            }
        }
        if(count > 0) logger.log(Level.INFO,"Job Sync removed {0} jobs from GridManager",count);
        logger.log(Level.INFO,"\"Grid Manager with DB\" sync complete [{0}ms]",(System.currentTimeMillis()-startTime));
    }

    /**
     * Get a list of all the job IDs in the plug-in
     * @param runningJobsOnly If true it only gets IDs of running jobs.
     * @return The list of job IDs
     */
    public List<String> getPluginJobIds(boolean runningJobsOnly) {
        // This uses the same filter string as verifyMonitoredJobs. With runningJobsOnly, only
        // RUNNING jobs are kept; otherwise any state except NOT_FOUND and FINISHED is kept.
        List<GridJobInfo> pluginJobs = plugin.getJobList(complexVarString);
        List<String> pluginJobIds = new LinkedList<>();
        for(GridJobInfo gji : pluginJobs) {
            int state = gji.getState();
            boolean okToAdd = false;

            if(runningJobsOnly) {
                if(state == GridJobInfo.STATE_RUNNING) okToAdd = true;
            } else {
                if (state != GridJobInfo.STATE_NOT_FOUND && state != GridJobInfo.STATE_FINISHED) okToAdd = true;
            }
            if(okToAdd) pluginJobIds.add(gji.getJobId());
        }
        return pluginJobIds;
    }

    private GridManager gridManager;
    private final static Logger logger = Logger.getLogger(GridJobSyncThread.class.getName());
    private PipelineGridPlugin plugin;
    /**
     * With array jobs on, task ids keep their .index suffix, and jobNeedsToBeDeleted checks tasks
     * and base ids separately.
     */
    private boolean useSGEArrayJobs;
    private String complexVarString;
    /**
     * The sync loop in run repeats while this stays true.
     */
    private boolean continueToRun = true;
    private boolean enableMonitoredJobVerification;
    private Preferences prefs;
    /**
     * Upper bound on ids per plugin bulk query in syncDBWithPlugin and syncKilledJobs.
     */
    final int MAX_NUM_BULK_JOBS = 50;
}
