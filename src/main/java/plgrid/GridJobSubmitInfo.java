/*
 * A mutable description of one submission, filled in through setters and addJob and then passed to
 * PipelineGridPlugin.submitJob. The three lists are parallel: addJob appends to all of them at
 * once, so index i of commands, stdoutPaths and stderrPaths always belongs to the same job.
 * getNumJobs counts them. submissionType tells the engine whether the list is separate jobs or one
 * array job whose tasks are numbered from firstTask.
 */
package plgrid;

import java.util.ArrayList;
import java.util.List;

/**
 * What one submission asks of the engine: a single job, or an array job whose tasks are numbered
 * from the first task on, one command and one pair of stream files per job or task.
 */
public class GridJobSubmitInfo {

    public static final int SUBMISSION_SINGLE = 0;
    public static final int SUBMISSION_ARRAY = 1;

    /**
     * A new object describes a single job until SUBMISSION_ARRAY is set.
     */
    private int submissionType = SUBMISSION_SINGLE;
    private String nativeSpecification;
    private boolean privilegeEscalation;
    private String username;
    private String jobName;
    /**
     * Defaults to 1. With three jobs added, an array job's tasks start at 1, so the third command
     * is task 3.
     */
    private int firstTask = 1;
    private final List<String> commands = new ArrayList<String>();
    private final List<String> stdoutPaths = new ArrayList<String>();
    private final List<String> stderrPaths = new ArrayList<String>();

    public int getSubmissionType() {
        return submissionType;
    }

    public void setSubmissionType(int submissionType) {
        this.submissionType = submissionType;
    }

    public String getNativeSpecification() {
        return nativeSpecification;
    }

    public void setNativeSpecification(String nativeSpecification) {
        this.nativeSpecification = nativeSpecification;
    }

    public boolean getPrivilegeEscalation() {
        return privilegeEscalation;
    }

    public void setPrivilegeEscalation(boolean privilegeEscalation) {
        this.privilegeEscalation = privilegeEscalation;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * Task number of the first command of an array job.
     */
    public int getFirstTask() {
        return firstTask;
    }

    public void setFirstTask(int firstTask) {
        this.firstTask = firstTask;
    }

    /**
     * Adds the next job (or task) with its command and stream files.
     */
    public void addJob(String command, String stdoutPath, String stderrPath) {
        // All three lists grow together, which keeps their sizes equal.
        commands.add(command);
        stdoutPaths.add(stdoutPath);
        stderrPaths.add(stderrPath);
    }

    /**
     * These getters return the live lists. Adding to one of them directly, instead of through
     * addJob, breaks the index pairing with the others.
     */
    public List<String> getCommands() {
        return commands;
    }

    public List<String> getStdoutPaths() {
        return stdoutPaths;
    }

    public List<String> getStderrPaths() {
        return stderrPaths;
    }

    public int getNumJobs() {
        return commands.size();
    }
}
