package entity.ram;

import data.LoopIterator;

import execution.status.ExecutionError;

import java.io.Serializable;
import java.util.Collection;

/**
 * Base in memory (RAM) class for instances.
 *
 */
public abstract class InstanceRAM  extends EntityRAM implements Serializable {
	private static final long serialVersionUID = 1L;


	protected int id;
	protected String nodeName;	
	protected byte nodeType;
	protected String sessionId;
	protected int number;
	protected String iteration;		
	/**
	 * Times use 0 for a stage not reached; states test them with > 0 and == 0.
	 */
	protected long time_started;
	protected long time_completed;	
	protected long time_cancelled;		
	protected String command;
	protected Collection<ExecutionError> errors;
	
	/**
	 * Values 0 to 8 are single statuses returned by getStatus.
	 */
	public static final int STATE_WAITING = 0;
	public static final int STATE_QUEUED = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_SUCCESS = 3;
	public static final int STATE_FAILED = 4;
	public static final int STATE_BACKLOGGED = 5;
	public static final int STATE_INITIALIZED = 6;
	public static final int STATE_SUBMITTING = 7;
	public static final int STATE_CANCELLED = 8;
	/**
	 * Values 50 to 55 name combined conditions that are checked through isState.
	 */
	public static final int STATE_FINISHED = 50;
	public static final int STATE_NOTFINISHED = 51;
	public static final int STATE_ALREADY_INITIALIZED = 52;
	public static final int STATE_ACTIVE = 53;
	public static final int STATE_NOT_YET_QUEUED = 54;
	public static final int STATE_TRANSLATED = 55;
	/**
	 * Results of a conditional instance, returned by its getStatus.
	 */
	public static final int STATE_TRUE = 100;
	public static final int STATE_FALSE = 101;
	
	public static final String EXTENSION_OUT = ".out";
	public static final String EXTENSION_ERROR = ".error";
	public static final String EXTENSION_META = ".meta";
	public static final String DIR_TYPE_STREAMS = "streams";
	public static final String DIR_TYPE_SUBMIT_SCRIPTS = "submitScripts";
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getNodeName() {
		return nodeName;
	}
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	public byte getNodeType() {
		return nodeType;
	}
	public void setNodeType(byte nodeType) {
		this.nodeType = nodeType;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public String getIteration() {
		return iteration;
	}
	public void setIteration(String iteration) {
		this.iteration = iteration;
	}
	public long getTime_started() {
		return time_started;
	}
	public void setTime_started(long time_started) {
		this.time_started = time_started;
	}
	public long getTime_completed() {
		return time_completed;
	}
	public void setTime_completed(long time_completed) {
		this.time_completed = time_completed;
	}
	public long getTime_cancelled() {
		return time_cancelled;
	}
	public void setTime_cancelled(long time_cancelled) {
		this.time_cancelled = time_cancelled;
	}
	public String getCommand() {
		return command;
	}
	public void setCommand(String command) {
		this.command = command;
	}
	public Collection<ExecutionError> getErrors() {
		return errors;
	}
	public void setErrors(Collection<ExecutionError> errors) {
		this.errors = errors;
	}
	/**
	 * Returns the status (waiting,finished,queued,running,submitting, etc.)
	 * of an instance as a single value.
	 */
	public abstract int getStatus();
	/**
	 * Return the base directory for the given directory type.
	 * @param basePath The base path the directory is placed under
	 * @param iterator The loop iterator; a non-blank one adds a sub directory
	 * @param dirType The directory type (e.g., streams)
	 */
	public static String getBaseDir(String basePath, LoopIterator iterator,
			String dirType) {
		// basePath is used as given, so it must end with a separator: "/w/" gives "/w/streams/",
		// while "/w" gives "/wstreams/".
		StringBuilder sb = new StringBuilder(basePath);
		sb.append(dirType);
		sb.append("/");
		if (iterator != null) {
			String iteration = iterator.toString();
			// A blank iteration adds no subdirectory. Colons become dashes, so an iteration
			// printed as "x:1" gives "/w/streams/x-1/".
			if (iteration.trim().length() > 0) {
				sb.append(iteration.replaceAll(":", "-")).append("/");
			}
		}
		return sb.toString();
	}
	/**
	 * Appends an instance's file name to a base directory
	 * @param baseDir The directory the file is in
	 * @param nodeName Name of node the instance is an instance of
	 * @param number The instance number
	 * @param extension The file extension (e.g., .out, .error, or .meta)
	 */
	private static String appendFilename(String baseDir, String nodeName, int number,
			String extension) {
		StringBuilder sb = new StringBuilder(baseDir);
		// Example: node "align", number 3 and ".out" give "align_3.out" under baseDir.
		sb.append(nodeName).append("_").append(number).append(extension);
		return sb.toString();
	}
	/**
	 * Return the path of this node instance's stream file.
	 * @param basePath base path (or working directory) for the workflow
	 * @param extension The file extension (e.g., .out, .error, or .meta)
	 */
	public String getStreamPath(String basePath, String extension) {
		// Rebuilds the loop iterator from the stored iteration text, so the path is built the same
		// way as in the static overload.
		String baseDir = getBaseDir(basePath, new LoopIterator(iteration), DIR_TYPE_STREAMS);
		return appendFilename(baseDir,nodeName,number,extension);
	}
	public static String getStreamPath(String basePath, String nodeName, LoopIterator iterator, int instance,
			String extension) {
		String baseDir = getBaseDir(basePath, iterator, DIR_TYPE_STREAMS);
		return appendFilename(baseDir,nodeName,instance,extension);
	}
	/**
	 * These checks cover only states that every instance type shares; here ACTIVE means neither
	 * finished nor cancelled. Any other state returns false unless a subclass overrides this.
	 */
	public boolean isState(int state) {
		switch (state) {
		case STATE_FINISHED:
			return time_completed > 0;
		case STATE_NOTFINISHED:
			return time_completed == 0 && time_cancelled == 0;
		case STATE_RUNNING:
			return time_completed == 0 && time_cancelled == 0 && time_started > 0;
		case STATE_ACTIVE:
			return time_completed == 0 && time_cancelled == 0;
		case STATE_CANCELLED:
			return time_cancelled > 0;
		case STATE_TRANSLATED:
			return command != null;
		default:
			return false;
		}
	}
}
