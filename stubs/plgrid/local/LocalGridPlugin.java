/*
 * Stand-in for the grid engine (a batch scheduler server that runs jobs on other machines) behind
 * the plgrid.PipelineGridPlugin API. It runs each job as a local process ("/bin/sh -c <command>")
 * on a few slots (system property plgrid.local.slots, default 4), as the server's own user, and
 * reports queued, running and finished events. A queued job starts 200 ms after it was queued, as
 * on a scheduler's next pass; a killed job is forgotten, as a deleted job is. Native specification
 * and privilege escalation are ignored. Jobs live only as long as this object.
 */
package plgrid.local;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import plgrid.GridEventListener;
import plgrid.GridJobInfo;
import plgrid.GridJobSubmitInfo;
import plgrid.PipelineGridPlugin;
import plgrid.event.EventFinished;
import plgrid.event.EventQueued;
import plgrid.event.EventRunning;
import plgrid.event.GridEvent;

public class LocalGridPlugin implements PipelineGridPlugin {

    private static final Logger logger = Logger.getLogger(LocalGridPlugin.class.getName());

    // As on a batch scheduler's next pass, a queued job starts a moment after it was queued.
    private static final long SCHEDULE_INTERVAL_MS = 200;

    private final ExecutorService slots = Executors.newFixedThreadPool(Integer.getInteger("plgrid.local.slots", 4));
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    // Events go out one at a time in the order they happen.
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor();
    // Ids start from the clock so they do not repeat those of an earlier server run.
    private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis() / 1000 % 100000000L);
    // "<job>" or "<job>.<task>" -> job
    private final Map<String, LocalJob> jobs = Collections.synchronizedMap(new LinkedHashMap<String, LocalJob>());
    private volatile GridEventListener listener;

    private class LocalJob implements Runnable {
        final String jobId;
        final String taskId;
        final String command;
        final String stdout;
        final String stderr;
        int state = GridJobInfo.STATE_QUEUED;
        int exitStatus;
        long startTime;
        long finishTime;
        Process process;
        Future<?> future;

        LocalJob(String jobId, String taskId, String command, String stdout, String stderr) {
            this.jobId = jobId;
            this.taskId = taskId;
            this.command = command;
            this.stdout = stdout;
            this.stderr = stderr;
        }

        String key() {
            return taskId == null ? jobId : jobId + "." + taskId;
        }

        synchronized GridJobInfo info() {
            return new GridJobInfo(key(), state, exitStatus, startTime, finishTime);
        }

        @Override
        public void run() {
            synchronized (this) {
                if (state != GridJobInfo.STATE_QUEUED) {
                    return;
                }
                state = GridJobInfo.STATE_RUNNING;
                startTime = System.currentTimeMillis();
                try {
                    ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", command);
                    pb.redirectOutput(streamFile(stdout));
                    pb.redirectError(streamFile(stderr));
                    process = pb.start();
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "Job " + key() + " could not start", ex);
                }
            }
            fire(new EventRunning(jobId, taskId));
            int exit = 127;
            try {
                if (process != null) {
                    exit = process.waitFor();
                }
            } catch (InterruptedException ex) {
                exit = 130;
            }
            synchronized (this) {
                // a killed job reports no end of its own
                if (state != GridJobInfo.STATE_RUNNING) {
                    return;
                }
                state = GridJobInfo.STATE_FINISHED;
                exitStatus = exit;
                finishTime = System.currentTimeMillis();
            }
            fire(new EventFinished(jobId, taskId, exitStatus, startTime, finishTime));
        }

        synchronized void kill() {
            if (state == GridJobInfo.STATE_FINISHED) {
                return;
            }
            if (future != null) {
                future.cancel(false);
            }
            if (process != null) {
                // like a grid engine, end every process of the job, not only its shell
                for (Iterator<ProcessHandle> it = process.descendants().iterator(); it.hasNext();) {
                    it.next().destroyForcibly();
                }
                process.destroyForcibly();
            }
            state = GridJobInfo.STATE_FINISHED;
        }
    }

    private static File streamFile(String path) {
        if (path == null) {
            return new File("/dev/null");
        }
        File f = new File(path);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        return f;
    }

    private void fire(final GridEvent evt) {
        dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                GridEventListener l = listener;
                if (l != null) {
                    List<GridEvent> events = new ArrayList<GridEvent>();
                    events.add(evt);
                    l.eventOccurred(events);
                }
            }
        });
    }

    @Override
    public String submitJob(GridJobSubmitInfo info) {
        if (info.getNumJobs() == 0) {
            return "ERROR: no command to run";
        }
        String jobId = String.valueOf(nextId.getAndIncrement());
        boolean array = info.getSubmissionType() == GridJobSubmitInfo.SUBMISSION_ARRAY;
        List<LocalJob> created = new ArrayList<LocalJob>();
        for (int i = 0; i < info.getNumJobs(); i++) {
            String taskId = array ? String.valueOf(info.getFirstTask() + i) : null;
            LocalJob job = new LocalJob(jobId, taskId, info.getCommands().get(i), info.getStdoutPaths().get(i),
                    info.getStderrPaths().get(i));
            jobs.put(job.key(), job);
            created.add(job);
        }
        for (final LocalJob job : created) {
            fire(new EventQueued(job.jobId, job.taskId));
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (job) {
                        if (job.state == GridJobInfo.STATE_QUEUED) {
                            job.future = slots.submit(job);
                        }
                    }
                }
            }, SCHEDULE_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        if (array) {
            return jobId + "." + info.getFirstTask() + "-" + (info.getFirstTask() + info.getNumJobs() - 1) + ":1";
        }
        return jobId;
    }

    @Override
    public List<GridJobInfo> getJobList(String complexResourceFilter) {
        List<GridJobInfo> ret = new ArrayList<GridJobInfo>();
        synchronized (jobs) {
            for (LocalJob job : jobs.values()) {
                ret.add(job.info());
            }
        }
        return ret;
    }

    @Override
    public List<GridJobInfo> getBulkJobInfo(List<String> jobIds) {
        List<GridJobInfo> ret = new ArrayList<GridJobInfo>();
        for (String id : jobIds) {
            GridJobInfo info = getJobInfo(id);
            ret.add(info != null ? info : new GridJobInfo(id, GridJobInfo.STATE_NOT_FOUND, 0, 0, 0));
        }
        return ret;
    }

    @Override
    public GridJobInfo getJobInfo(String jobId) {
        LocalJob job = jobs.get(jobId);
        return job == null ? null : job.info();
    }

    @Override
    public void killJob(String jobId, String username, boolean force) {
        List<LocalJob> toKill = new ArrayList<LocalJob>();
        synchronized (jobs) {
            for (LocalJob job : jobs.values()) {
                if (job.key().equals(jobId) || job.jobId.equals(jobId)) {
                    toKill.add(job);
                }
            }
        }
        // a killed job leaves the engine, as after a job delete: it is then unknown (state 4)
        for (LocalJob job : toKill) {
            job.kill();
            jobs.remove(job.key());
        }
    }

    @Override
    public void setGridEventListener(GridEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void shutdown() {
        synchronized (jobs) {
            for (LocalJob job : jobs.values()) {
                job.kill();
            }
        }
        scheduler.shutdownNow();
        slots.shutdownNow();
        dispatcher.shutdown();
    }
}
