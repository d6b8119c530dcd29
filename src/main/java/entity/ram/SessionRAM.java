/*
 * Holds one session's row as plain getters and setters around a fixed id, plus the counts that
 * listings fill in. The three state tests read only the stored times and counts, so they are as
 * current as the last values set on the object. The class implements Serializable, and the
 * execution manager passes lists of these objects into its session list replies.
 */
package entity.ram;

import java.io.Serializable;

/**
 * In memory (RAM) class for an execution session: the SESSIONS row, the workflow XML of the PIPES
 * table and, when a listing asks for them, the node and instance counts. Times use 0 for an event
 * that has not happened.
 */
public class SessionRAM extends EntityRAM implements Serializable {
	/**
	 * Serialization version; a serialized copy only reads back into a class with the same value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The only final field: everything else is set after construction, and any time or count never
	 * set stays 0.
	 */
	private final String id;
	private String username;
	private String filename;
	private String email;
	private String homeserver;
	private String basepath;
	private String pipe_xml;
	private String pipe_orig_xml;
	/**
	 * Times are stored in whatever unit callers use; the execution manager sets time_reset from
	 * System.currentTimeMillis.
	 */
	private long time_backlogged;
	private long time_started;
	private long time_paused;
	private long time_completed;
	private long time_idle;
	private long time_reset;
	/**
	 * The per-state counts are independent fields; nothing here checks that they add up to
	 * numInstances.
	 */
	private int numInstances;
	private int numNodes;
	private int numCompletedInstances;
	private int numCancelledInstances;
	private int numErrorInstances;
	private int numBackloggedInstances;
	private int numSubmittingInstances;
	private int numQueuedInstances;
	private int numRunningInstances;
	/**
	 * Read by isStopped together with numErrorInstances: either one marks the session as failed
	 * rather than stopped.
	 */
	private boolean hasErrors;

	public SessionRAM(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getHomeserver() {
		return homeserver;
	}
	public void setHomeserver(String homeserver) {
		this.homeserver = homeserver;
	}
	public String getBasepath() {
		return basepath;
	}
	public void setBasepath(String basepath) {
		this.basepath = basepath;
	}
	public String getPipe_xml() {
		return pipe_xml;
	}
	public void setPipe_xml(String pipe_xml) {
		this.pipe_xml = pipe_xml;
	}
	public String getPipe_orig_xml() {
		return pipe_orig_xml;
	}
	public void setPipe_orig_xml(String pipe_orig_xml) {
		this.pipe_orig_xml = pipe_orig_xml;
	}
	public long getTime_backlogged() {
		return time_backlogged;
	}
	public void setTime_backlogged(long time_backlogged) {
		this.time_backlogged = time_backlogged;
	}
	public long getTime_started() {
		return time_started;
	}
	public void setTime_started(long time_started) {
		this.time_started = time_started;
	}
	public long getTime_paused() {
		return time_paused;
	}
	public void setTime_paused(long time_paused) {
		this.time_paused = time_paused;
	}
	public long getTime_completed() {
		return time_completed;
	}
	public void setTime_completed(long time_completed) {
		this.time_completed = time_completed;
	}
	public long getTime_idle() {
		return time_idle;
	}
	public void setTime_idle(long time_idle) {
		this.time_idle = time_idle;
	}
	public long getTime_reset() {
		return time_reset;
	}
	public void setTime_reset(long time_reset) {
		this.time_reset = time_reset;
	}
	public int getNumInstances() {
		return numInstances;
	}
	public void setNumInstances(int numInstances) {
		this.numInstances = numInstances;
	}
	public int getNumNodes() {
		return numNodes;
	}
	public void setNumNodes(int numNodes) {
		this.numNodes = numNodes;
	}
	public int getNumCompletedInstances() {
		return numCompletedInstances;
	}
	public void setNumCompletedInstances(int numCompletedInstances) {
		this.numCompletedInstances = numCompletedInstances;
	}
	public int getNumCancelledInstances() {
		return numCancelledInstances;
	}
	public void setNumCancelledInstances(int numCancelledInstances) {
		this.numCancelledInstances = numCancelledInstances;
	}
	public int getNumErrorInstances() {
		return numErrorInstances;
	}
	public void setNumErrorInstances(int numErrorInstances) {
		this.numErrorInstances = numErrorInstances;
	}
	public int getNumBackloggedInstances() {
		return numBackloggedInstances;
	}
	public void setNumBackloggedInstances(int numBackloggedInstances) {
		this.numBackloggedInstances = numBackloggedInstances;
	}
	public int getNumSubmittingInstances() {
		return numSubmittingInstances;
	}
	public void setNumSubmittingInstances(int numSubmittingInstances) {
		this.numSubmittingInstances = numSubmittingInstances;
	}
	public int getNumQueuedInstances() {
		return numQueuedInstances;
	}
	public void setNumQueuedInstances(int numQueuedInstances) {
		this.numQueuedInstances = numQueuedInstances;
	}
	public int getNumRunningInstances() {
		return numRunningInstances;
	}
	public void setNumRunningInstances(int numRunningInstances) {
		this.numRunningInstances = numRunningInstances;
	}
	public boolean hasErrors() {
		return hasErrors;
	}
	public void setHasErrors(boolean hasErrors) {
		this.hasErrors = hasErrors;
	}
	/**
	 * Backlogged by the system: never started, not completed, with a backlog time.
	 */
	public boolean isBacklogged() {
		// Example: started 0, completed 0 and backlogged 5000 give true; once time_started is set
		// the result turns false, even though the backlog time stays.
		return time_started == 0 && time_completed == 0 && time_backlogged > 0;
	}
	/**
	 * Paused by the user or stopped on error: started, not completed, with a pause time.
	 */
	public boolean isPaused() {
		// A session that completes after a pause is no longer paused, since time_completed > 0
		// fails the test; a pause time set before any start also gives false.
		return time_started > 0 && time_completed == 0 && time_paused > 0;
	}
	/**
	 * Stopped (from a terminal, say): completed with cancelled instances and no failure.
	 */
	public boolean isStopped() {
		// Example: completed with 2 cancelled instances, hasErrors false and 0 error instances
		// gives true; a single error instance makes it false.
		return time_completed > 0 && numCancelledInstances > 0 && !hasErrors && numErrorInstances == 0;
	}
}
