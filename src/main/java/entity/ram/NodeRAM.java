/*
 * In-memory record of a workflow node within a session: its name, a type code, transfer progress,
 * cardinality, queue, timing, execution status, errors and the instances run for it. Most members
 * are plain accessors. The instance list is the only synchronized state and is kept as one object
 * across updates.
 */
package entity.ram;

import entity.ExecutionStatus;

import execution.status.ExecutionError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base in memory (RAM) class for nodes.
 *
 */
public class NodeRAM extends EntityRAM implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Type codes stored in type and, for instances, in InstanceRAM.nodeType; ConcreteInstanceRAM
	 * and ConditionalInstanceRAM set TYPE_CONCRETE and TYPE_CONDITIONAL in their constructors.
	 */
	public static final byte TYPE_UNKNOWN = -1;
	public static final byte TYPE_DATA=1;
	public static final byte TYPE_CONCRETE=2;
	public static final byte TYPE_CONDITIONAL=3;
	public static final byte TYPE_WEBSERVICE=4;
	public static final byte TYPE_TRANSFORMER=5;
	public static final byte TYPE_LOOPGROUP=6;
	public static final byte TYPE_PPN=7;
	
	private String sessionId;
	private String name;
	/**
	 * Boxed and null until setType is called, so getType throws NullPointerException on unboxing
	 * before then.
	 */
	private Byte type;
	private boolean staging;
	private boolean cancelled;
	private boolean linked;
	private long transferred_size;
	private long transfer_total_size;
	private int cardinality;
	private String iteration;
	private String queue;
	private long ERT;
	private ExecutionStatus execStatus;
	private Collection<ExecutionError> errors;
	/**
	 * Null until the first setInstances call, and afterwards always the same synchronized list.
	 */
	private List<InstanceRAM> instances;
	private long duration;
	
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public byte getType() {
		return type;
	}
	public void setType(byte type) {
		this.type = type;
	}
	public boolean isStaging() {
		return staging;
	}
	public void setStaging(boolean staging) {
		this.staging = staging;
	}
	public boolean isCancelled() {
		return cancelled;
	}
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	public boolean isLinked() {
		return linked;
	}
	public void setLinked(boolean linked) {
		this.linked = linked;
	}
	public long getTransferred_size() {
		return transferred_size;
	}
	public void setTransferred_size(long transferred_size) {
		this.transferred_size = transferred_size;
	}
	public long getTransfer_total_size() {
		return transfer_total_size;
	}
	public void setTransfer_total_size(long transfer_total_size) {
		this.transfer_total_size = transfer_total_size;
	}
	public int getCardinality() {
		return cardinality;
	}
	public void setCardinality(int cardinality) {
		this.cardinality = cardinality;
	}
	public String getIteration() {
		return iteration;
	}
	public void setIteration(String iteration) {
		this.iteration = iteration;
	}
	public String getQueue() {
		return queue;
	}
	public void setQueue(String queue) {
		this.queue = queue;
	}
	public long getERT() {
		return ERT;
	}
	public void setERT(long eRT) {
		ERT = eRT;
	}
	public Collection<ExecutionError> getErrors() {
		return errors;
	}
	public void setErrors(Collection<ExecutionError> errors) {
		this.errors = errors;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public ExecutionStatus getExecStatus() {
		return execStatus;
	}
	public void setExecStatus(ExecutionStatus execStatus) {
		this.execStatus = execStatus;
	}
	public List<InstanceRAM> getInstances() {
		return instances;
	}
	public void setInstances(List<InstanceRAM> instances) {
		// The first call creates the synchronized list, and later calls clear and refill it in
		// place, so a list previously returned by getInstances sees the new contents. Passing null
		// leaves it empty. Passing that same returned list also empties it, because it is cleared
		// before being copied.
		if(this.instances==null)
			this.instances = Collections.synchronizedList(new ArrayList<>());
		else 
			this.instances.clear();
		if(instances != null)
			this.instances.addAll(instances);
	}
}
