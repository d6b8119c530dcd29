/*
 * Collects the instances to submit in ascending order, fires one backlog event, then loops. Each
 * pass takes as many grid slots from the SubmitLock as it can, trims them to the user's share when
 * user management is on, and sleeps half a second when none were granted. The granted instances
 * come off the front of the pending list and get their commands built; a failure hands its slot
 * back. Each remaining instance is submitted singly, or each run of consecutive numbers as one
 * array job. The loop ends when pending is empty, the command is stopped, the engine stops or the
 * node restarts.
 */
package execution.command;

import data.LoopIterator;
import data.PreferencesConstants;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.ram.ConcreteInstanceRAM;
import entity.ram.InstanceRAM;

import execution.SchedulerCommand;
import execution.SubmitLock;
import execution.event.ExecutionListener;
import execution.event.NodeEvent;
import execution.grid.GridEngine;
import execution.grid.GridJobSubmit;
import execution.grid.GridJobTemplate;
import execution.grid.GridManager;
import execution.node.ExecutableNode;
import execution.userManagement.UserManagement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;
import pipeline.Preferences;

import plgrid.GridJobSubmitInfo;

/**
 * Submits the instances of a node that have no job yet (or the one instance given) as grid jobs:
 * it waits for free slots and, with user management on, for the user's share, then hands one
 * submission per instance, or one array job per run of consecutive instances, to the GridManager.
 */
public class GridExecuteNodeCommand extends SchedulerCommand {

    private static final Logger logger = Logger.getLogger(GridExecuteNodeCommand.class.getName());
    /**
     * Pause between attempts when no slot could be had; the loop polls instead of blocking.
     */
    private static final long SLOT_WAIT_MS = 500;

    private final ExecutableNode node;
    private final GridEngine engine;
    private final boolean privilegeEscalation;
    private final String nativeSpecification;
    private final int instance;
    /**
     * Compared against the engine's restart time for the node, so a command made before a restart
     * gives up.
     */
    private final long createdTime = System.currentTimeMillis();
    /**
     * Volatile because stop is called from another thread than the one looping in execute.
     */
    private volatile boolean stopped;

    /**
     * @param instance the instance to submit, or -1 for every instance without a job
     */
    public GridExecuteNodeCommand(ExecutableNode node, LoopIterator iterator, GridEngine engine, ExecutionListener listener,
            boolean privilegeEscalation, String nativeSpecification, int instance) {
        super(node, listener, null, iterator);
        this.node = node;
        this.engine = engine;
        this.privilegeEscalation = privilegeEscalation;
        this.nativeSpecification = nativeSpecification;
        this.instance = instance;
    }

    @Override
    public void execute() {
        GridManager gridManager = GridManager.getManager();
        SubmitLock submitLock = gridManager.getSubmitLock();
        UserManagement um = UserManagement.getUserManagement();
        Preferences prefs = Preferences.getPreferences();
        boolean useArrayJobs = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_GridUseArrayJobs));
        String jobName = prefs.getPref(PreferencesConstants.KEY_GridJobNamePrefix) + "_" + node.getName();

        List<Integer> pending = new ArrayList<Integer>();
        // -1 selects every unfinished instance that has neither a job id nor errors.
        if (instance == -1) {
            pending.addAll(getInstancesWithoutJob());
        } else {
            pending.add(instance);
        }
        // Nothing to do: no backlog event is fired.
        if (pending.isEmpty()) {
            return;
        }
        node.fireEvent(NodeEvent.TYPE.BACKLOG, iterator);

        while (!pending.isEmpty()) {
            // a stopped engine or a restart of the node after this command was made ends it
            if (stopped || !engine.isRunning() || engine.getNodeRestartTime(node.getName()) > createdTime) {
                return;
            }
            // May grant fewer slots than asked, including none.
            int acquired = submitLock.acquireExecutionLocks(pending.size());
            if (acquired > 0 && um.isEnabled()) {
                // Example: 10 pending, 4 slots granted, user share allows 3: one slot goes back to
                // the SubmitLock and only the first 3 pending instances go on.
                int allowed = um.acquireExecutionLocks(node, pending, acquired);
                if (allowed < acquired) {
                    submitLock.releaseExecutionLocks(acquired - allowed);
                }
                acquired = allowed;
            }
            if (acquired == 0) {
                try {
                    Thread.sleep(SLOT_WAIT_MS);
                } catch (InterruptedException ex) {
                    // An interrupt while waiting ends the command with the rest still pending.
                    return;
                }
                continue;
            }
            // Copied before the clear, since a subList view would otherwise be emptied with it.
            List<Integer> taken = new ArrayList<Integer>(pending.subList(0, acquired));
            pending.subList(0, acquired).clear();
            Map<Integer, String> commands = getCommands(taken, submitLock, um);
            // Drops instances whose command failed; their slots were already released in
            // getCommands.
            taken.retainAll(commands.keySet());

            if (useArrayJobs) {
                // an array job covers consecutive task numbers, so each run of them is one job
                int start = 0;
                // Runs end where a number is not one more than the previous. Example: taken
                // [3,4,5,7,8] submits [3,4,5] at i=3 and [7,8] at i=5, when i reaches the size.
                for (int i = 1; i <= taken.size(); i++) {
                    if (i == taken.size() || taken.get(i) != taken.get(i - 1) + 1) {
                        submitArray(gridManager, jobName, taken.subList(start, i), commands);
                        start = i;
                    }
                }
            } else {
                for (int inst : taken) {
                    GridJobSubmitInfo info = createSubmitInfo(jobName, GridJobSubmitInfo.SUBMISSION_SINGLE);
                    addJob(info, inst, commands.get(inst));
                    gridManager.submitJob(new GridJobSubmit(gridManager, gridManager.getPlugin(), createTemplate(info, inst)));
                }
            }
        }
    }

    @Override
    public void stop() {
        // Only sets the flag; a pass already sleeping or submitting finishes its step before the
        // loop checks it.
        stopped = true;
    }

    private void submitArray(GridManager gridManager, String jobName, List<Integer> instances, Map<Integer, String> commands) {
        GridJobSubmitInfo info = createSubmitInfo(jobName, GridJobSubmitInfo.SUBMISSION_ARRAY);
        // The run's first instance is the first task number and, with the last instance set below,
        // bounds the submission.
        info.setFirstTask(instances.get(0));
        for (int inst : instances) {
            addJob(info, inst, commands.get(inst));
        }
        // A copy is passed since instances is a subList view of taken.
        node.fireInstancesEvent(NodeEvent.TYPE.SUBMIT, iterator, new ArrayList<Integer>(instances));
        GridJobSubmit gjs = new GridJobSubmit(gridManager, gridManager.getPlugin(), createTemplate(info, instances.get(0)));
        gjs.setFirstInstance(instances.get(0));
        gjs.setLastInstance(instances.get(instances.size() - 1));
        gridManager.submitJob(gjs);
    }

    private GridJobSubmitInfo createSubmitInfo(String jobName, int submissionType) {
        GridJobSubmitInfo info = new GridJobSubmitInfo();
        info.setSubmissionType(submissionType);
        info.setJobName(jobName);
        info.setNativeSpecification(nativeSpecification);
        info.setPrivilegeEscalation(privilegeEscalation);
        info.setUsername(Constants.getMappedUser(node.getUsername()));
        return info;
    }

    /**
     * The command of each instance; an instance whose command cannot be made gets an error and
     * gives back the slot (and the user's share) it took.
     */
    private Map<Integer, String> getCommands(List<Integer> instances, SubmitLock submitLock, UserManagement um) {
        Map<Integer, String> commands = new HashMap<Integer, String>();
        for (int inst : instances) {
            try {
                // Instance numbers start at 1 and command indexes at 0, so instance 1 asks for
                // command 0.
                String command = node.getCommand(inst - 1);
                if (command == null) {
                    throw new IllegalStateException("No command for instance " + inst);
                }
                // Output folders are made here before submission, as the runtime command does
                // before starting a process.
                RuntimeExecuteNodeCommand.makeOutputDirectories(node, inst - 1, privilegeEscalation);
                commands.put(inst, command);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Unable to get the command of " + node.getName() + " instance " + inst, ex);
                node.fireErrorEvent(iterator, inst, "Unable to create the command of this instance", ex);
                // One slot per failed instance goes back, matching the one slot it was granted in
                // execute.
                submitLock.releaseExecutionLock();
                if (um.isEnabled()) {
                    um.releaseExecutionLocks(node, Collections.singletonList(inst));
                }
            }
        }
        return commands;
    }

    private void addJob(GridJobSubmitInfo info, int inst, String command) {
        // A null base path is treated as the empty string when building the stream file paths.
        String basePath = node.getBasePath() != null ? node.getBasePath() : "";
        // Each job writes standard output and error to the instance's stream files for this
        // iteration.
        info.addJob(command, InstanceRAM.getStreamPath(basePath, node.getName(), iterator, inst, InstanceRAM.EXTENSION_OUT),
                InstanceRAM.getStreamPath(basePath, node.getName(), iterator, inst, InstanceRAM.EXTENSION_ERROR));
    }

    private GridJobTemplate createTemplate(GridJobSubmitInfo info, int inst) {
        GridJobTemplate gjt = new GridJobTemplate();
        gjt.setExecutableNode(node);
        gjt.setExecutionListener(execListener);
        gjt.setGridEngine(engine);
        gjt.setInstance(inst);
        gjt.setIteration(iterator != null ? iterator.toString() : null);
        gjt.setSubmitInfo(info);
        return gjt;
    }

    private List<Integer> getInstancesWithoutJob() {
        EntityRequest eReq = node.createEntityRequest(iterator);
        eReq.setState(InstanceRAM.STATE_NOTFINISHED);
        List<Integer> ret = new ArrayList<Integer>();
        for (InstanceRAM ir : InstanceDAO.getInstances(eReq, true)) {
            ConcreteInstanceRAM ci = (ConcreteInstanceRAM) ir;
            // An empty job id counts as no job.
            boolean hasJob = ci.getJobId() != null && ci.getJobId().length() > 0;
            boolean hasErrors = ci.getErrors() != null && !ci.getErrors().isEmpty();
            if (!hasJob && !hasErrors) {
                ret.add(ci.getNumber());
            }
        }
        // Sorted so that consecutive instance numbers sit next to each other for the array-job
        // runs.
        Collections.sort(ret);
        return ret;
    }
}
