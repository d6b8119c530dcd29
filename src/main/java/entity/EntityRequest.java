/*
 * Describes which entities a caller wants within a session: session id, node name and type,
 * instance number, iteration string, state and an all-instances flag. Chained constructors and the
 * static create overloads fill in more fields step by step, and the create variants taking
 * InstanceRAM or NodeRAM copy their fields from that object. The iteration string is normalised so
 * that a blank value becomes null, and a LoopIterator is built from it lazily and dropped whenever
 * the iteration changes. The validate methods check layered preconditions, session then node then
 * instance, and each one calls the level below it first.
 */
package entity;

import data.LoopIterator;

import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;

import java.io.Serializable;

public class EntityRequest implements Serializable{

	static final long serialVersionUID = 1L;
	private String sessionId;
	private String nodeName;
	/**
	 * Boxed so that null can mean "not set"; toString also treats 0 as not set.
	 */
	private Byte nodeType;
	private Integer instance;
	private String iteration;
	private Integer state;
	private boolean allInstances;
	/**
	 * Cache derived from iteration: setIteration clears it and getIterator rebuilds it.
	 */
	private LoopIterator iterator;
	
	/**
	 * Leaves every field null and allInstances false; clone starts from this.
	 */
	public EntityRequest(){
	}

	public EntityRequest(String sessionId){
		this.sessionId = sessionId;
	}
	
	public EntityRequest(String sessionId, String nodeName){
		this(sessionId);
		this.nodeName = nodeName;
	}
	
	public EntityRequest(String sessionId, String nodeName, byte nodeType){
		this(sessionId, nodeName);
		this.nodeType = nodeType;
	}
	
	/**
	 * Goes through setIteration, so a blank iteration is stored as null.
	 */
	public EntityRequest(String sessionId, String nodeName, byte nodeType, String iteration){
		this(sessionId, nodeName, nodeType);
		setIteration(iteration);
	}
	
	public EntityRequest(String sessionId, String nodeName, byte nodeType, int instance){
		this(sessionId, nodeName, nodeType);
		this.instance = instance;
	}

	/**
	 * Delegates to the iteration constructor first, so the iteration is normalised before the
	 * instance is set.
	 */
	public EntityRequest(String sessionId, String nodeName, byte nodeType, int instance, String iteration){
		this(sessionId, nodeName, nodeType, iteration);
		this.instance = instance;		
	}
	
	/**
	 * Null fields are left out, and so are a node type or instance of 0, so instance 0 never
	 * shows; state and allInstances are never printed. Example: only sessionId "s1" set gives " (
	 * InstanceRequest: sessionId=s1 )".
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder(" ( InstanceRequest: ");
		if (this.sessionId != null) 
			sb.append("sessionId=").append(this.sessionId).append(" ");
        if (this.nodeName != null) 
        	sb.append("nodeName=").append(this.nodeName).append(" ");
        if (this.nodeType != null && this.nodeType.byteValue() != 0) 
        	sb.append("nodeType=").append(this.nodeType).append(" ");
        if (this.instance != null && this.instance.intValue() != 0) 
        	sb.append("instance=").append(this.instance).append(" ");
        if (this.iteration != null) 
        	sb.append("iteration=").append(this.iteration).append(" ");
		sb.append(")");
        return sb.toString();		
	}

	public String getIteration() {
		return iteration;
	}

	/**
	 * It is final, so the call from the constructor cannot reach a subclass override. Whitespace
	 * such as "  " is stored as null, while a non-blank value is kept untrimmed.
	 */
	public final void setIteration(String iteration) {
		if(iteration != null && iteration.trim().length() > 0) 
			this.iteration = iteration;
		else
			this.iteration = null;
		
		// Clears the cached iterator so that the next getIterator reflects the new iteration.
		this.iterator = null;
	}
	
	/**
	 * Builds the iterator from the current iteration, which may be null, and then returns that
	 * same object until setIteration runs again.
	 */
	public LoopIterator getIterator(){
		if(iterator == null)
			this.iterator = new LoopIterator(iteration);
		
		return this.iterator;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public Byte getNodeType() {
		return nodeType;
	}

	public void setNodeType(Byte nodeType) {
		this.nodeType = nodeType;
	}

	public Integer getInstance() {
		return instance;
	}

	public void setInstance(Integer instance) {
		this.instance = instance;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public boolean isAllInstances() {
		return allInstances;
	}

	public void setAllInstances(boolean allInstances) {
		this.allInstances = allInstances;
	}

	/**
	 * Copies every field except the cached iterator, which the copy rebuilds lazily; the iteration
	 * passes through setIteration again, but it is already normalised.
	 */
	@Override 
	public EntityRequest clone(){
		EntityRequest eReq = new EntityRequest();
		eReq.setAllInstances(this.isAllInstances());
		eReq.setInstance(this.getInstance());
		eReq.setIteration(this.getIteration());
		eReq.setNodeName(this.getNodeName());
		eReq.setNodeType(this.getNodeType());
		eReq.setSessionId(this.getSessionId());
		eReq.setState(this.getState());
		return eReq;
	}

	/*
	 * all factory methods
	 */

	public static EntityRequest create(byte nodeType) {
		EntityRequest eReq = new EntityRequest(null);
		eReq.setNodeType(nodeType);
		return eReq;
	}
	
	public static EntityRequest create(String sessionId, String nodeName){
		return new EntityRequest(sessionId, nodeName);
	}
	
	public static EntityRequest create(String sessionId, String nodeName, byte nodeType){
		return new EntityRequest(sessionId, nodeName, nodeType);
	}

	/**
	 * A null iterator gives a request with no iteration; otherwise the iteration string is the
	 * iterator's toString.
	 */
	public static EntityRequest create(String sessionId, String nodeName, byte nodeType, LoopIterator iterator){
		if(iterator == null)
			return new EntityRequest(sessionId, nodeName, nodeType);
		else
			return new EntityRequest(sessionId, nodeName, nodeType, iterator.toString());
	}
	
	public static EntityRequest create(String sessionId, String nodeName, byte nodeType, String iteration){
		return new EntityRequest(sessionId, nodeName, nodeType, iteration);
	}

	public static EntityRequest create(String sessionId, String nodeName, byte nodeType, int instance){
		return new EntityRequest(sessionId, nodeName, nodeType, instance);
	}

	public static EntityRequest create(
			String sessionId, String nodeName, byte nodeType, int instance, String iteration){
		return new EntityRequest(sessionId, nodeName, nodeType, instance, iteration);
	}

	public static EntityRequest create(
			String sessionId, String nodeName, byte nodeType, int instance, LoopIterator iterator){
		// As above, a null iterator leaves the iteration unset while the instance is still
		// recorded.
		if(iterator == null)
			return new EntityRequest(sessionId, nodeName, nodeType, instance, (String)null);
		else
			return new EntityRequest(sessionId, nodeName, nodeType, instance, iterator.toString());
	}
	
	/**
	 * Copies session, node name, node type, number and iteration from the instance; state and
	 * allInstances keep their defaults.
	 */
	public static EntityRequest create(InstanceRAM instance){
		return new EntityRequest(
				instance.getSessionId(), 
				instance.getNodeName(), 
				instance.getNodeType(), 
				instance.getNumber(),
				instance.getIteration());
	}
	
	/**
	 * Copies the node's identity and iteration but no instance number.
	 */
	public static EntityRequest create(NodeRAM node){
		return new EntityRequest(node.getSessionId(), node.getName(), node.getType(), node.getIteration());
	}

	public static EntityRequest create(String sessionId){
		return new EntityRequest(sessionId);
	}
	
	/**
	 * The blank check trims, so a session id of "   " is rejected just like null.
	 */
	public static void validate_Session(EntityRequest eReq){
		if(eReq == null)
			throw new IllegalArgumentException("The request cannot be null");
		else if(eReq.getSessionId() == null || eReq.getSessionId().trim().length() == 0)
			throw new IllegalArgumentException("The session ID in request cannot be null or empty");
	}
	
	/**
	 * The node type is only checked for null, so a type of 0 passes.
	 */
	public static void validate_Node(EntityRequest eReq){
		EntityRequest.validate_Session(eReq);
		
		if(eReq.getNodeName() == null || eReq.getNodeName().trim().length() == 0)
			throw new IllegalArgumentException("The node name in request cannot be null or empty");
		if(eReq.getNodeType() == null)
			throw new IllegalArgumentException("The node type in request cannot be null");
	}
	
	/**
	 * Instance 0 passes and -1 fails; the session and node checks run first.
	 */
	public static void validate_Instance(EntityRequest eReq){
		EntityRequest.validate_Node(eReq);
		
		if(eReq.getInstance() == null || eReq.getInstance().intValue() < 0)
			throw new IllegalArgumentException("The instance in request cannot be null or negative integer");
	}
}
