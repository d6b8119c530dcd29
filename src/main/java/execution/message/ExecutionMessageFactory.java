/*
 * Builds the messages exchanged with the execution manager, each stamped with the source given at
 * construction. Each generate method first checks its required arguments and throws
 * IllegalArgumentException before anything is built. It then returns a new concrete message typed
 * as the base Message. Methods without a sink parameter address the fixed "ExecutionManager" sink,
 * while reply, result, update and info methods take the receiving manager as an argument. The
 * factory holds no state beyond these two fields, so one instance can be reused for any number of
 * messages.
 */
package execution.message;

import data.Filetype;
import data.ModuleInstanceVolume;
import data.module.ModuleGroup;

import entity.EntityRequest;
import entity.ram.SessionRAM;

import execution.status.ExecutionUsageStatus;

import java.util.List;
import java.util.Map;

import messaging.Message;

import server.util.UserEmailConfig;

/**
 * A factory to generate Execution Manager Messages for the server
 */

public class ExecutionMessageFactory {

	private final String source;
	/**
	 * Fixed destination for every request built by a method that takes no sink argument; reply and
	 * update methods ignore it and address the manager passed in.
	 */
	private final String sink = "ExecutionManager";

	/**
	 * Constructor for the Factory
	 * @param source - the source of these messages (most likely the server name)
	 */
	public ExecutionMessageFactory(String source) {
		// The source is stored without a check and is passed unchanged to every message
		// constructor this factory calls.
		this.source = source;
	}

	/**
	 * Workflow, temp key, requestor and file name must be non-null, but empty strings pass; email
	 * is not checked and may be null.
	 */
	public Message generateExecuteWorkflowMessage(ModuleGroup workflow, String tempKey, String requestor, String fileName, String email){
		if(workflow == null)
			throw new IllegalArgumentException("Workflow can not be null");
		if(tempKey == null)
			throw new IllegalArgumentException("Temp Key can not be null");
		if(requestor == null)
			throw new IllegalArgumentException("Requestor can not be null");
		if(fileName == null)
			throw new IllegalArgumentException("File Name can not be null");

		return new ExecuteWorkflowMessage(source, sink, workflow, tempKey, requestor, fileName, email);
	}

	/**
	 * The workflow XML and its unmodified form are both required non-null, along with session ID,
	 * requestor and file name; empty strings are accepted and email may be null.
	 */
	public Message generateExecutionWorkflowOnServerMessage(String workflowXML, String unmodifiedXML, String sessionId, String requestor, String fileName, String email) {
		if(workflowXML == null)
			throw new IllegalArgumentException("Workflow XML can not be null");
		if(unmodifiedXML == null)
			throw new IllegalArgumentException("Unmodified Workflow XML can not be null");
		if(sessionId == null)
			throw new IllegalArgumentException("Session ID can not be null");
		if(requestor == null)
			throw new IllegalArgumentException("Requestor can not be null");
		if(fileName == null)
			throw new IllegalArgumentException("File Name can not be null");

		return new ExecuteWorkfowOnServerMessage(source, sink, workflowXML, unmodifiedXML, sessionId, requestor, fileName, email);
	}


	/**
	 * Only null is rejected here, so an empty session ID is accepted, unlike the pause and resume
	 * methods below.
	 */
	public Message generateExecutionStopWorkflowMessage(String sessionId){
		if(sessionId == null)
			throw new IllegalArgumentException("Session ID can not be null");
		return new ExecutionStopWorkflowMessage(source, sink, sessionId);
	}
	public Message generatePauseWorkflowMessage(String sessionID) {
		// Rejects null and, through equals(""), the empty string; a blank value such as " " still
		// passes because it is not trimmed.
		if(sessionID == null || sessionID.equals(""))
			throw new IllegalArgumentException("sessionID can not be null or empty");
		return new PauseWorkflowMessage(source, sink, sessionID);
	}

	public Message generateResumeWorkflowMessage(String sessionID) {
		if(sessionID == null || sessionID.equals(""))
			throw new IllegalArgumentException("sessionID can not be null or empty");
		return new ResumeWorkflowMessage(source, sink, sessionID);
	}

	/**
	 * The iteration is passed through unchecked and may be null or empty; only the node XML, the
	 * home server name and the port are validated.
	 */
	public Message generateExecuteNodeMessage(String executionNodeXML, String iteration, String homeServerName, int homeServerPort){
		if(executionNodeXML == null || executionNodeXML.equals(""))
			throw new IllegalArgumentException("The execution node xml can not be null or empty");
		if(homeServerName == null || homeServerName.equals(""))
			throw new IllegalArgumentException("The home server name can not be null or empty");
		// Accepts ports 1 to 65535: 0 and 65536 are rejected, while 8080 passes.
		if(homeServerPort <= 0 || homeServerPort > 65535)
			throw new IllegalArgumentException("Home Server Port number must be 0 < portNumber <= 65535");

		return new ExecuteNodeMessage(source, sink, executionNodeXML, iteration, homeServerName, homeServerPort);
	}

	/**
	 * Session ID and requestor must be non-null and non-empty; the deregister counterpart below
	 * applies the same two checks.
	 */
	public Message generateRegisterWorkflowForStatusUpdateMessage(String sessionId, String requestor){
		if(sessionId == null || sessionId.equals(""))
			throw new IllegalArgumentException("SessionID can not be null or empty");
		if(requestor == null || requestor.equals(""))
			throw new IllegalArgumentException("Requestor can not be null or empty");

		return new RegisterWorkflowForStatusUpdateMessage(source, sink, sessionId, requestor);
	}

	public Message generateDeregisterWorkflowForStatusUpdateMessage(String sessionID, String requestor){
		if(sessionID == null || sessionID.equals(""))
			throw new IllegalArgumentException("SessionID can not be null or empty");
		if(requestor == null || requestor.equals(""))
			throw new IllegalArgumentException("Requestor can not be null or empty");

		return new DeregisterWorkflowForStatusUpdateMessage(source, sink, sessionID, requestor);
	}

	/**
	 * Only the temp key is checked here; the requestor may be null or empty.
	 */
	public Message generateKeyRequestMessage(String tempKey, String requestor){
		if(tempKey == null || tempKey.equals(""))
			throw new IllegalArgumentException("Temp Key can not be null or empty");
		return new ExecutionSessionIdRequestMessage(source, sink, tempKey, requestor);
	}

	/**
	 * Addresses the reply to the fixed sink; the overload below sends the same response to another
	 * manager.
	 */
	public Message generateSessionIdResponseMessage(String tempKey, String sessionId){
		if(tempKey == null || tempKey.equals(""))
			throw new IllegalArgumentException("Temp Key can not be null or empty");
		if(sessionId == null || sessionId.equals(""))
			throw new IllegalArgumentException("Session ID can not be null or empty");
		return new ExecutionSessionIdResponseMessage(source, sink, tempKey, sessionId);
	}
	
	/**
	 * Same response as above but sent to the given manager; the session ID is checked before the
	 * temp key, so when both are bad the session ID error is the one thrown.
	 */
	public Message generateSessionIdResponseMessage(String sinkManager, String tempKey, String sessionId){
		if(sinkManager == null || sinkManager.equals(""))
			throw new IllegalArgumentException("sinkManager can not be null or empty");
		if(sessionId == null || sessionId.equals(""))
			throw new IllegalArgumentException("Session ID can not be null or empty");
		if(tempKey == null || tempKey.equals(""))
			throw new IllegalArgumentException("Temp Key can not be null or empty");
		return new ExecutionSessionIdResponseMessage(source, sinkManager, tempKey, sessionId);
	}

	/**
	 * No argument is checked here, so a null or empty session ID reaches the message constructor
	 * as given.
	 */
	public Message generateResetWorkflowMessage(String sessionId){
		return new ResetWorkflowMessage(source, sink, sessionId);
	}

	/**
	 * Only the communicator ID is checked; the session ID is passed on as given.
	 */
	public Message generateRemapExecutionMessage(String sessionId, String communicatorID){
		if(communicatorID == null || communicatorID.equals(""))
			throw new IllegalArgumentException("CommunicatorID can not be null or empty");
		return new RemapExecutionMessage(source, sink, sessionId, communicatorID);
	}

	/**
	 * This and the next two query methods check nothing themselves and hand the entity request and
	 * requestor straight to their message constructors.
	 */
	public Message generateCommandQueryMessage(EntityRequest eReq, String requestor){
		return new CommandQueryMessage(source, sink, eReq, requestor);
	}

	public Message generateLogsQueryMessage(EntityRequest eReq, String requestor){
		return new LogsQueryMessage(source, sink, eReq, requestor);
	}

	public Message generateExecutionStatusQueryMessage(EntityRequest eReq, String requestor){
		return new ExecutionStatusQueryMessage(source, sink, eReq, requestor);
	}

	/**
	 * Session ID, node name and requestor are passed on without checks.
	 */
	public Message generateDeregisterFromExecutionStatusUpdatesMessage(String sessionId, String nodeName, String requestor){
		return new DeregisterExecutionStatusUpdatesMessage(source, sink, sessionId, nodeName, requestor);
	}

	/**
	 * The three restart methods share the same non-empty checks and differ only in the
	 * RestartModuleMessage constructor they call: no instance list here, an explicit list next,
	 * and a true flag last. Iteration is not checked in any of them.
	 */
	public Message generateRestartModuleMessage(String sessionID, String moduleID, String iteration, String requestor){
		if(sessionID == null || sessionID.equals(""))
			throw new IllegalArgumentException("sessionID can not be null or empty");
		if(moduleID == null || moduleID.equals(""))
			throw new IllegalArgumentException("moduleID can not be null or empty");
		if(requestor == null || requestor.equals(""))
			throw new IllegalArgumentException("requestor can not be null or empty");
		return new RestartModuleMessage(source, sink, sessionID, moduleID, iteration, requestor);
	}
	
	/**
	 * The instances list is not checked, so null or an empty list reaches the message as given.
	 */
	public Message generateRestartInstancesMessage(String sessionID, String moduleID, String iteration, List<Integer> instances, String requestor) {
		if(sessionID == null || sessionID.equals(""))
			throw new IllegalArgumentException("sessionID can not be null or empty");
		if(moduleID == null || moduleID.equals(""))
			throw new IllegalArgumentException("moduleID can not be null or empty");
		if(requestor == null || requestor.equals(""))
			throw new IllegalArgumentException("requestor can not be null or empty");
		return new RestartModuleMessage(source, sink, sessionID, moduleID, iteration, instances, requestor);
	}
	
	public Message generateRestartFailedInstancesMessage(String sessionID, String moduleID, String iteration, String requestor){
		if(sessionID == null || sessionID.equals(""))
			throw new IllegalArgumentException("sessionID can not be null or empty");
		if(moduleID == null || moduleID.equals(""))
			throw new IllegalArgumentException("moduleID can not be null or empty");
		if(requestor == null || requestor.equals(""))
			throw new IllegalArgumentException("requestor can not be null or empty");
		// The literal true selects the constructor taking a boolean, setting this request apart
		// from the plain module restart above.
		return new RestartModuleMessage(source, sink, sessionID, moduleID, iteration, true, requestor);
	}
	
	/**
	 * Uses the same checks as the restart methods but builds a CancelModuleMessage; the instance
	 * list is passed unchecked.
	 */
	public Message generateCancelInstancesMessage(String sessionID, String moduleID, String iteration, List<Integer> instances, String requestor){
		if(sessionID == null || sessionID.equals(""))
			throw new IllegalArgumentException("sessionID can not be null or empty");
		if(moduleID == null || moduleID.equals(""))
			throw new IllegalArgumentException("moduleID can not be null or empty");
		if(requestor == null || requestor.equals(""))
			throw new IllegalArgumentException("requestor can not be null or empty");
		return new CancelModuleMessage(source, sink, sessionID, moduleID, iteration, instances, requestor);
	}
	
	/**
	 * Both restart response overloads go to the given manager; this one carries a list of module
	 * names, the next a map from module to instance numbers.
	 */
	public Message generateRestartModuleResponseMessage(String sinkManager, String sessionID, List<String> rerunModules){
		return new RestartModuleResponseMessage(source, sinkManager, sessionID, rerunModules);
	}
	
	public Message generateRestartInstancesResponseMessage(String sinkManager, String sessionID, Map<String, List<Integer>> moduleInstances) {
		return new RestartModuleResponseMessage(source, sinkManager, sessionID, moduleInstances);
	}

	/**
	 * The result and response methods reply to managerToReplyTo rather than the fixed sink, and
	 * validate nothing here.
	 */
	public Message generateCommandQueryResultMessage(String managerToReplyTo, EntityRequest eReq, String requestor, String command){
		return new CommandQueryResultMessage(source, managerToReplyTo, eReq, requestor, command);
	}

	public Message generateLogsQueryResultMessage(String managerToReplyTo, EntityRequest eReq, String requestor, String logs){
		return new LogsQueryResultMessage(source, managerToReplyTo, eReq, requestor, logs);
	}

	public Message generateExecutionStatusQueryResponseMessage(String managerToReplyTo, EntityRequest eReq, String requestor, String execStatusXML){
		return new ExecutionStatusQueryResponseMessage(source, managerToReplyTo, eReq, requestor, execStatusXML);
	}

	/**
	 * Only the requestor is checked; the communicator ID may be null or empty.
	 */
	public Message generateListExecutionSessionStatusMessage(String requestor, String communicatorID){
		if(requestor == null || requestor.equals(""))
			throw new IllegalArgumentException("requestor can not be null or empty");
		return new ListExecutionSessionsMessage(source, sink, requestor, communicatorID);
	}
	
	/**
	 * Adds the listAllUsers, includeInstanceStateCounts and notFinishedOnly flags to the short
	 * form above, with the same single requestor check.
	 */
	public Message generateListExecutionSessionStatusMessage(String requestor, String communicatorID, boolean listAllUsers,
			boolean includeInstanceStateCounts, boolean notFinishedOnly){
		if(requestor == null || requestor.equals(""))
			throw new IllegalArgumentException("requestor can not be null or empty");
		return new ListExecutionSessionsMessage(source, sink, requestor, communicatorID, listAllUsers, includeInstanceStateCounts, notFinishedOnly);
	}

	/**
	 * Applies the same requestor check as the history message constructor, so an empty requestor
	 * fails here before the message is built.
	 */
	public Message generateListExecutionSessionHistoryMessage(String requestor, String communicatorID, boolean notFinishedOnly){
		if(requestor == null || requestor.equals(""))
			throw new IllegalArgumentException("requestor can not be null or empty");
		return new ListExecutionSessionHistoryMessage(source, sink, requestor, communicatorID, notFinishedOnly);
	}
	
	/**
	 * Sends the session list to the given manager; the list is handed over as given.
	 */
	public Message generateListExecutionSessionsReplyMessage(String sinkManager, List<SessionRAM> sessions) {
		return new ListExecutionSessionsReplyMessage(source, sinkManager, sessions);
	}

	/**
	 * This request and its reply below carry the same session, communicator, requestor and file
	 * name fields; neither method checks any argument, and the reply goes to the given manager
	 * with the workflow XML added.
	 */
	public Message generateGetReconnectWorkflowXMLMessage(String sessionID, String communicatorID, String requestor, String fileName) {
		return new GetReconnectWorkflowXMLMessage(source, sink, sessionID, communicatorID, requestor, fileName);
	}

	public Message generateGetReconnectWorkflowXMLReplyMessage(String sinkManager, String sessionID, String communicatorID, String requestor, String fileName, String workflowXML) {
		return new GetReconnectWorkflowXMLReplyMessage(source, sinkManager, sessionID, communicatorID, requestor, fileName, workflowXML);
	}

	/**
	 * Session ID and requestor must be non-empty; the module instance list is passed unchecked.
	 */
	public Message generateOutputImageMessage(String sessionID, List<ModuleInstanceVolume> moduleinstances, String requestor) {
		if(sessionID == null || sessionID.equals(""))
			throw new IllegalArgumentException("sessionID can not be null or empty");
		if(requestor == null || requestor.equals(""))
			throw new IllegalArgumentException("requestor can not be null or empty");
		return new OutputImageMessage(source, sink, sessionID, moduleinstances, requestor);
	}

	/**
	 * Update and unable-to-translate messages go to the given manager and check nothing here.
	 */
	public Message generateExecutionStatusUpdateMessage(String sinkManager, String sessionId, String executionWorkflowStatusXML) {
		return new ExecutionStatusUpdateMessage(source, sinkManager, sessionId, executionWorkflowStatusXML);
	}

	public Message generateUnableToTranslateMessage(String sinkManager, String sessionID) {
		return new UnableToTranslateMessage(source, sinkManager, sessionID);
	}
	
	/**
	 * The two overloads differ only in whether a list of file types is sent along with the command
	 * and arguments.
	 */
	public Message generateRemoteBrowserQueryMessage(String sinkManager, String command, List<Object> arguments, List<Filetype> filetypes) {
		return new RemoteBrowserQueryMessage(source, sinkManager, command, arguments, filetypes);
	}
	
	public Message generateRemoteBrowserQueryMessage(String sinkManager, String command, List<Object> arguments) {
		return new RemoteBrowserQueryMessage(source, sinkManager, command, arguments);
	}
	
	/**
	 * The four job and slot counts are passed through without range checks, so negative values are
	 * not rejected here.
	 */
	public Message generateServerStatMessage(String sinkManager, List<ExecutionUsageStatus> usageStatusList, int backloggedJobCount,
											 int queuedJobCount, int runningJobCount, int totalSlotCount) {
		return new ServerStatMessage(source, sinkManager, usageStatusList, backloggedJobCount, queuedJobCount, runningJobCount, totalSlotCount);
	}

	/**
	 * Builds the plain client message and then sets the web client ID on it before returning, so
	 * it matches the overload below plus that ID.
	 */
	public Message generateSystemInfoMessageClient(String sinkManager, String webClinetId) {
		SystemInfoMessage systemInfoMessage = new SystemInfoMessage(source, sinkManager);
		systemInfoMessage.setWebClientID(webClinetId);
		return systemInfoMessage;
	}
	
	public Message generateSystemInfoMessageClient(String sinkManager) {
		return new SystemInfoMessage(source, sinkManager);
	}
	
	/**
	 * The server form passes the email configuration to the constructor instead of a client ID.
	 */
	public Message generateSystemInfoMessageServer(String sinkManager, UserEmailConfig emailConfigInfo) {
		return new SystemInfoMessage(source, sinkManager, emailConfigInfo);
	}
}
