/*
 * Submissions go onto an unbounded queue, and a single daemon thread hands them to the plugin one
 * at a time, in order. The jobs they produce are kept in a map keyed by the job id up to its first
 * dot, and each is also registered as active on its grid engine. removeJob, terminateJob and
 * jobFinished all stop watching a job the same way: takeJobs removes the matching jobs under the
 * map's lock, then release frees each one's slot, engine entry, queued mark and user share.
 * Because taking is atomic, a job taken by one path is released only once. The constructor
 * publishes the static manager, so getManager returns null until one has been built.
 */
package execution.grid;

import data.LoopIterator;

import entity.dao.KilledJobsDAO;

import execution.SubmitLock;
import execution.userManagement.UserManagement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import plgrid.GridJobSubmitInfo;
import plgrid.PipelineGridPlugin;

/**
 * Owns the grid plugin: submits jobs one after another from a queue, keeps the jobs it watches
 * (by job id, array tasks as "&lt;job&gt;.&lt;task&gt;"), finishes and terminates them, and frees
 * the slot (and the user's share) each held. The plugin class is named by the system property
 * pipeline.gridPlugin; without it the local stand-in plugin is used.
 */
public class GridManager {

    /**
     * Read once, by the constructor, which instantiates the named class through its no-argument
     * constructor.
     */
    public static final String PLUGIN_PROPERTY = "pipeline.gridPlugin";
    private static final String DEFAULT_PLUGIN = "plgrid.local.LocalGridPlugin";

    /**
     * Set by each constructor call, so it holds the most recently built manager.
     */
    private static volatile GridManager manager;
    private static final Logger logger = Logger.getLogger(GridManager.class.getName());

    private final PipelineGridPlugin plugin;
    private final SubmitLock submitLock;
    private final GridJobSyncThread gridJobSyncThread;
    private final Thread submitThread;
    /**
     * Unbounded, so submitJob never blocks or fails for lack of room.
     */
    private final LinkedBlockingQueue<GridJobSubmit> submitQueue = new LinkedBlockingQueue<GridJobSubmit>();
    // job id without task number -> the jobs (or array tasks) under it
    private final Map<String, Set<GridJob>> jobs = new HashMap<String, Set<GridJob>>();
    /**
     * A concurrent set kept apart from the jobs lock; getQueuedJobs filters a snapshot of the
     * active jobs through it, and release drops an id when its job stops being watched.
     */
    private final Set<String> queuedJobs = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public GridManager() {
        String pluginClass = System.getProperty(PLUGIN_PROPERTY, DEFAULT_PLUGIN);
        try {
            // A missing class, a class that is not a PipelineGridPlugin, or a failing constructor
            // all end up as the IllegalStateException below, so no manager is built.
            plugin = (PipelineGridPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to load grid plugin " + pluginClass, ex);
        }
        submitLock = SubmitLock.getSubmitLock();
        // Published before the listener is set and the threads start, so getManager already
        // returns this instance by then.
        manager = this;
        plugin.setGridEventListener(new GridJobEventListener());

        submitThread = new Thread("GridJobSubmitQueue") {
            @Override
            public void run() {
                // Each taken submission is submitted before the next take, which keeps submissions
                // strictly sequential.
                while (true) {
                    GridJobSubmit gjs;
                    try {
                        // Blocks until a submission arrives; the interrupt from shutdown makes
                        // take throw, which ends the thread.
                        gjs = submitQueue.take();
                    } catch (InterruptedException ex) {
                        return;
                    }
                    gjs.submit();
                }
            }
        };
        // Both threads are daemons, so neither keeps the JVM alive.
        submitThread.setDaemon(true);
        submitThread.start();

        gridJobSyncThread = new GridJobSyncThread(this, plugin);
        gridJobSyncThread.setDaemon(true);
        gridJobSyncThread.start();
        logger.log(Level.INFO, "Grid manager started with plugin {0}", pluginClass);
    }

    public static GridManager getManager() {
        return manager;
    }

    public PipelineGridPlugin getPlugin() {
        return plugin;
    }

    public SubmitLock getSubmitLock() {
        return submitLock;
    }

    public GridJobSyncThread getGridJobSyncThread() {
        return gridJobSyncThread;
    }

    /**
     * Queues a submission; the queue thread hands it to the plugin.
     */
    public void submitJob(GridJobSubmit gjs) {
        submitQueue.add(gjs);
    }

    /**
     * Called once per submission. When no job came of it, the user's share held for its
     * instances is freed (its slots are freed by the submission itself).
     */
    public void jobSubmitComplete(GridJobSubmit gjs, String jobId) {
        // A submission succeeded only with a non-empty id that does not start with ERROR; for
        // null, "" or "ERROR..." the user's share below is freed.
        if (jobId != null && jobId.length() > 0 && !jobId.startsWith("ERROR")) {
            return;
        }
        UserManagement um = UserManagement.getUserManagement();
        if (um.isEnabled()) {
            GridJobTemplate gjt = gjs.getGridJobTemplate();
            GridJobSubmitInfo info = gjt.getSubmitInfo();
            List<Integer> instances = new LinkedList<Integer>();
            // An array submission holds one share per task, numbered from the first task: for
            // firstTask 3 and numJobs 4 that is instances 3, 4, 5 and 6.
            if (info.getSubmissionType() == GridJobSubmitInfo.SUBMISSION_ARRAY) {
                for (int i = 0; i < info.getNumJobs(); i++) {
                    instances.add(info.getFirstTask() + i);
                }
            } else {
                instances.add(gjt.getInstance());
            }
            um.releaseExecutionLocks(gjt.getExecutableNode(), instances);
        }
    }

    /**
     * Watches a job submitted before this server started; it holds a slot like a new one.
     */
    public void restoreJob(String jobId, GridJobTemplate gjt) {
        // The slot is taken before the job is watched, so the release that follows when it ends
        // stays balanced.
        submitLock.acquireExecutionLocks(1);
        addJob(new GridJob(jobId, gjt));
        logger.log(Level.INFO, "Job {0} restored", jobId);
    }

    public void addJob(GridJob job) {
        String id = job.getJobID();
        // The map and every set in it are guarded by this lock; getJobs, getActiveJobs and
        // takeJobs lock it the same way.
        synchronized (jobs) {
            Set<GridJob> set = jobs.get(baseId(id));
            if (set == null) {
                set = new HashSet<GridJob>();
                jobs.put(baseId(id), set);
            }
            set.add(job);
        }
        // Registered on the engine outside the lock, after the job is already findable here.
        job.getGridJobTemplate().getGridEngine().addActiveJob(job);
    }

    /**
     * Stops watching the job and frees what it held.
     */
    public void removeJob(String jobId) {
        // For a plain id, every task under that id is taken and released.
        for (GridJob job : takeJobs(jobId)) {
            release(job);
        }
    }

    /**
     * Kills the job (every task when the id has no task number), records it as killed so the sync
     * thread makes sure it is gone, and frees what it held.
     */
    public void terminateJob(String jobId) {
        List<GridJob> taken = takeJobs(jobId);
        String username = null;
        // When several tasks are taken, the username comes from the last one that has one.
        for (GridJob job : taken) {
            GridJobSubmitInfo info = job.getGridJobTemplate().getSubmitInfo();
            if (info != null && info.getUsername() != null) {
                username = info.getUsername();
            }
        }
        try {
            // The kill uses the id exactly as given, so a plain id reaches the whole array. A
            // failure is only logged, and the job is still recorded and released below.
            plugin.killJob(jobId, username, false);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to kill job " + jobId, ex);
        }
        // Recorded even when the kill failed.
        KilledJobsDAO.add(jobId, username);
        for (GridJob job : taken) {
            release(job);
        }
        logger.log(Level.INFO, "Job {0} terminated", jobId);
    }

    /**
     * The job ended: frees what it held and reports the instance complete with its exit status.
     * A job no longer watched is ignored.
     */
    public void jobFinished(String jobId, int exitStatus, long startTime, long finishTime, boolean fromEvent) {
        // Taking the jobs first means a second report of the same finish, by event and then by
        // sync, finds nothing and returns early, so an instance is completed once.
        List<GridJob> taken = takeJobs(jobId);
        if (taken.isEmpty()) {
            logger.log(Level.FINE, "Finished job {0} is not watched", jobId);
            return;
        }
        for (GridJob job : taken) {
            release(job);
            GridJobTemplate gjt = job.getGridJobTemplate();
            logger.log(Level.INFO, "Job {0} ran from {1} to {2} and finished with exit status {3}{4}", new Object[]{job.getJobID(),
                new Date(startTime), new Date(finishTime), exitStatus, fromEvent ? "" : " (found by job sync)"});
            // The instance-complete event is sent only while the engine runs; the slot is freed
            // either way.
            if (gjt.getGridEngine().isRunning()) {
                gjt.getExecutableNode().fireInstanceCompleteEvent(new LoopIterator(gjt.getIteration()), gjt.getInstance(), exitStatus);
            }
        }
    }

    /**
     * The jobs under the id: exactly that job for "&lt;job&gt;.&lt;task&gt;", every task for a
     * plain job id. Never null.
     */
    public Set<GridJob> getJobs(String jobId) {
        // Returns a copy, so callers iterate without holding the lock.
        Set<GridJob> ret = new HashSet<GridJob>();
        synchronized (jobs) {
            Set<GridJob> set = jobs.get(baseId(jobId));
            if (set != null) {
                for (GridJob job : set) {
                    if (matches(job.getJobID(), jobId)) {
                        ret.add(job);
                    }
                }
            }
        }
        return ret;
    }

    public List<GridJob> getActiveJobs() {
        List<GridJob> ret = new ArrayList<GridJob>();
        synchronized (jobs) {
            for (Set<GridJob> set : jobs.values()) {
                ret.addAll(set);
            }
        }
        return ret;
    }

    public List<GridJob> getQueuedJobs() {
        List<GridJob> ret = new ArrayList<GridJob>();
        // Filters a snapshot, so a job released meanwhile may still appear once.
        for (GridJob job : getActiveJobs()) {
            if (queuedJobs.contains(job.getJobID())) {
                ret.add(job);
            }
        }
        return ret;
    }

    public void addQueuedJob(String jobId) {
        queuedJobs.add(jobId);
    }

    public void removeQueuedJob(String jobId) {
        queuedJobs.remove(jobId);
    }

    /**
     * Stops submitting and lets the plugin go; running jobs are left to the grid.
     */
    public void shutdown() {
        // Ends the queue thread; submissions still queued are never sent.
        submitThread.interrupt();
        plugin.shutdown();
    }

    private List<GridJob> takeJobs(String jobId) {
        List<GridJob> ret = new ArrayList<GridJob>();
        synchronized (jobs) {
            Set<GridJob> set = jobs.get(baseId(jobId));
            if (set != null) {
                // Iterates a copy so that matching jobs can be removed from the set inside the
                // loop.
                for (GridJob job : new ArrayList<GridJob>(set)) {
                    if (matches(job.getJobID(), jobId)) {
                        set.remove(job);
                        ret.add(job);
                    }
                }
                // An emptied set is dropped so the map holds no base ids without jobs.
                if (set.isEmpty()) {
                    jobs.remove(baseId(jobId));
                }
            }
        }
        return ret;
    }

    private void release(GridJob job) {
        // Release frees, in turn, the queued mark, the engine's active entry, one submit slot and
        // the user's share for the job's instance.
        queuedJobs.remove(job.getJobID());
        GridJobTemplate gjt = job.getGridJobTemplate();
        gjt.getGridEngine().removeActiveJob(job.getJobID());
        // One slot per watched job, matching the acquire made for it.
        submitLock.releaseExecutionLock();
        UserManagement um = UserManagement.getUserManagement();
        if (um.isEnabled()) {
            um.releaseExecutionLocks(gjt.getExecutableNode(), Collections.singletonList(gjt.getInstance()));
        }
    }

    private static String baseId(String jobId) {
        // Everything before the first dot: "123.4" gives "123", and "123" stays "123".
        int dot = jobId.indexOf('.');
        return dot < 0 ? jobId : jobId.substring(0, dot);
    }

    private static boolean matches(String watchedId, String jobId) {
        // An id with a task number matches only itself, while a plain id matches every watched id
        // under it: "7" matches "7.1" and "7.2", but "7.1" matches only "7.1".
        return watchedId.equals(jobId) || jobId.indexOf('.') < 0;
    }
}
