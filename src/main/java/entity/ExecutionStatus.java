/*
 * Summarises the progress of a set of instances for one request: a count per status, a total, a
 * completed count, and the earliest start and latest completion times. The list constructor
 * tallies InstanceRAM objects, and add merges another summary into this one, so partial summaries
 * can be combined. Success, failed, cancelled, true and false each also count toward completed.
 * Node name, type and session id are read through the stored EntityRequest, so they need a
 * non-null request.
 */
package entity;

import entity.ram.InstanceRAM;

import java.util.List;

public class ExecutionStatus {

	/**
	 * Null after the no-arg constructor; getNodeName, getNodeType, getSessionId and toString then
	 * throw NullPointerException.
	 */
	private EntityRequest eReq;
	private int numAll;
	private int numInitialized;
	private int numBacklogged;
	private int numSubmitting;
	private int numQueued;
	private int numRunning;
	private int numSuccess;
	private int numFailed;
	/**
	 * When built from a list, this equals the sum of success, failed, cancelled, true and false.
	 */
	private int numCompleted;
	private int numCancelled;
	private int numTrue;
	private int numFalse;
	/**
	 * Times use 0 for "unknown", and the merges treat 0 as unset.
	 */
	private long timeStarted;
	private long timePaused;
	private long timeCompleted;
	
	public ExecutionStatus(){
		
	}
	
	public ExecutionStatus(EntityRequest eReq){
		this.eReq = eReq;
	}
	
	/**
	 * A status that matches no case still counts in numAll but in no other counter.
	 */
	public ExecutionStatus(EntityRequest eReq, List<InstanceRAM> instances){
		this(eReq);
		for(InstanceRAM instance : instances){
			switch(instance.getStatus()){
			case InstanceRAM.STATE_INITIALIZED: // initialized
				this.numInitialized++;
				break;
			case InstanceRAM.STATE_BACKLOGGED: // backlogged
				this.numBacklogged++;
				break;
			case InstanceRAM.STATE_SUBMITTING: // submitting
				this.numSubmitting++;
				break;
			case InstanceRAM.STATE_QUEUED: // queued
				this.numQueued++;
				break;
			case InstanceRAM.STATE_RUNNING: // running
				this.numRunning++;
				break;
			case InstanceRAM.STATE_SUCCESS: // succeeded
				this.numSuccess++;
				this.numCompleted++;
				break;
			case InstanceRAM.STATE_FAILED: // failed
				this.numFailed++;
				this.numCompleted++;
				break;
			case InstanceRAM.STATE_CANCELLED: // cancelled
				this.numCancelled++;
				this.numCompleted++;
				break;
			case InstanceRAM.STATE_TRUE: // true
				this.numTrue++;
				this.numCompleted++;
				break;
			case InstanceRAM.STATE_FALSE: // false
				this.numFalse++;
				this.numCompleted++;
				break;
			}
			
			// While timeStarted is 0, any instance value is taken; after that, only lower non-zero
			// values replace it. Example: starts 0, 500, 300 give 0, then 500, then 300.
			if(this.timeStarted == 0 || 
					(instance.getTime_started() != 0 && instance.getTime_started() < this.timeStarted))
				this.timeStarted = instance.getTime_started();
			// Keeps the latest non-zero completion time. Example: 0, 900, 700 give 0, then 900,
			// then 900.
			if(this.timeCompleted == 0 || 
					(instance.getTime_completed() != 0 && instance.getTime_completed() > this.timeCompleted) )
				this.timeCompleted = instance.getTime_completed();
			
			this.numAll++;
		}
	}
	
	/**
	 * Sums every counter, takes the earliest non-zero start and the latest completion and pause
	 * times; the other summary's request is ignored, so this one keeps its own.
	 */
	public void add(ExecutionStatus es) {
		this.numAll += es.numAll;
		this.numBacklogged += es.numBacklogged;
		this.numCancelled += es.numCancelled;
		this.numCompleted += es.numCompleted;
		this.numFailed += es.numFailed;
		this.numFalse += es.numFalse;
		this.numInitialized += es.numInitialized;
		this.numQueued += es.numQueued;
		this.numRunning += es.numRunning;
		this.numSubmitting += es.numSubmitting;
		this.numSuccess += es.numSuccess;
		this.numTrue += es.numTrue;
		
		if(es.timeStarted != 0 && (es.timeStarted < this.timeStarted || this.timeStarted == 0) )
			this.timeStarted = es.timeStarted;
		if(es.timeCompleted > this.timeCompleted)
			this.timeCompleted = es.timeCompleted;
		if(es.timePaused > this.timePaused)
			this.timePaused = es.timePaused;
	}
	
	public int getNumAll() {
		return numAll;
	}
	public void setNumAll(int numAll) {
		this.numAll = numAll;
	}
	public int getNumInitialized() {
		return numInitialized;
	}
	public void setNumInitialized(int numInitialized) {
		this.numInitialized = numInitialized;
	}
	public int getNumBacklogged() {
		return numBacklogged;
	}
	public void setNumBacklogged(int numBacklogged) {
		this.numBacklogged = numBacklogged;
	}
	public int getNumSubmitting() {
		return numSubmitting;
	}
	public void setNumSubmitting(int numSubmitting) {
		this.numSubmitting = numSubmitting;
	}
	public int getNumQueued() {
		return numQueued;
	}
	public void setNumQueued(int numQueued) {
		this.numQueued = numQueued;
	}
	public int getNumRunning() {
		return numRunning;
	}
	public void setNumRunning(int numRunning) {
		this.numRunning = numRunning;
	}
	public int getNumSuccess() {
		return numSuccess;
	}
	public void setNumSuccess(int numSuccess) {
		this.numSuccess = numSuccess;
	}
	public int getNumFailed() {
		return numFailed;
	}
	public void setNumFailed(int numFailed) {
		this.numFailed = numFailed;
	}
	public int getNumCompleted() {
		return numCompleted;
	}
	public void setNumCompleted(int numCompleted) {
		this.numCompleted = numCompleted;
	}
	public int getNumCancelled() {
		return numCancelled;
	}
	public void setNumCancelled(int numCancelled) {
		this.numCancelled = numCancelled;
	}
	public int getNumTrue() {
		return numTrue;
	}
	public void setNumTrue(int numTrue) {
		this.numTrue = numTrue;
	}
	public int getNumFalse() {
		return numFalse;
	}
	public void setNumFalse(int numFalse) {
		this.numFalse = numFalse;
	}
	public String getNodeName(){
		return eReq.getNodeName();
	}
	/**
	 * Unboxes the request's Byte, so a null node type throws NullPointerException.
	 */
	public byte getNodeType(){
		return eReq.getNodeType();
	}
	public String getSessionId(){
		return eReq.getSessionId();
	}
	
	public long getTimeStarted() {
		return timeStarted;
	}
	public void setTimeStarted(long timeStarted) {
		this.timeStarted = timeStarted;
	}
	public long getTimePaused() {
		return timePaused;
	}
	public void setTimePaused(long timePaused) {
		this.timePaused = timePaused;
	}
	
	public long getTimeCompleted() {
		return timeCompleted;
	}
	public void setTimeCompleted(long timeCompleted) {
		this.timeCompleted = timeCompleted;
	}
	
	/**
	 * numAll is left out, so a list whose statuses all fall outside the switch gives false, as
	 * does an empty list; one running instance gives 1 > 0, which is true.
	 */
	public boolean isAllowedToRestart(){
		//if any status counter is non-zero then it can be restarted
		return (numBacklogged + numCancelled + numCompleted + numFailed + numFalse + numInitialized + numQueued
				+ numRunning + numSubmitting + numSuccess + numTrue > 0);
	}

	/**
	 * Iteration and instance print as "null" when unset in the request.
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(" ExecutionStatus :: ");
		sb.append(this.eReq.getSessionId()).append(" node: ").append(this.eReq.getNodeName())
			.append(" iteration: ").append(this.eReq.getIteration())
			.append(" instance: ").append(this.eReq.getInstance());
		sb.append("\n         numAll: ").append(this.numAll);
		sb.append("\n numInitialized: ").append(this.numInitialized);
		sb.append("\n  numBacklogged: ").append(this.numBacklogged);
		sb.append("\n  numSubmitting: ").append(this.numSubmitting);
		sb.append("\n      numQueued: ").append(this.numQueued);
		sb.append("\n     numRunning: ").append(this.numRunning);
		sb.append("\n     numSuccess: ").append(this.numSuccess);
		sb.append("\n      numFailed: ").append(this.numFailed);
		sb.append("\n   numCompleted: ").append(this.numCompleted);
		sb.append("\n   numCancelled: ").append(this.numCancelled);
		sb.append("\n        numTrue: ").append(this.numTrue);
		sb.append("\n       numFalse: ").append(this.numFalse);
		sb.append("\n    timeStarted: ").append(this.timeStarted);
		sb.append("\n     timePaused: ").append(this.timePaused);
		sb.append("\n  timeCompleted: ").append(this.timeCompleted);
		return sb.toString();
	}
}
