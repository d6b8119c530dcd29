package messaging;

/**
 * Each constant is the command text carried in a message, grouped under the manager named in the
 * heading above it. These are compile-time constants, so Java copies their values into every class
 * that uses them. Changing a value therefore needs all users recompiled, and both ends of a
 * message must agree on the string.
 */
public class CommandTypes {

    /**
     * The field is referenced by this exact spelling. None of the command values below contain
     * "#", so they can sit on either side of this separator without clashing.
     */
    public static final String SEPERATOR = "#";

    // CommandManager
    public static final String COMMAND_ACK = "ack";                             // acknowledgement
    /**
     * The value is just "stop", which is distinct from "stopServer", "stopWorkflow" and
     * "stopExecutingWorkflow". Keep every value in this class unique so that one command text
     * never stands for two commands.
     */
    public static final String COMMAND_STOP = "stop";                           // collect and hand over all messages being held for a thread
    public static final String COMMAND_REQUEST_STOP = "requestStop";            //-> send COMMAND_STOP to all managers  
    public static final String COMMAND_READY_TO_STOP = "readyToStop";           // send a COMMAND_ACK message
    public static final String COMMAND_KILL = "kill";                           // stops managers from being blocked... is it still needed??


    // ExecutionManager
    public static final String EXECUTION_PAUSE_WORKFLOW = "pauseWorkflow";                                          // pause execution
    public static final String EXECUTION_RESUME_WORKFLOW = "resumeWorkflow";                                        // resume execution
    public static final String EXECUTION_EXECUTE_WORKFLOW = "executeWorkflow";                                      // start execution
    public static final String EXECUTION_EXECUTE_WORKFLOW_ON_SERVER = "executeWorkflowOnServer";                   // execute workflow on server
    public static final String EXECUTION_EXECUTE_NODE = "executeNode";                                              // execute a node
    public static final String EXECUTION_UNABLE_TO_TRANSLATE = "unableToTranslate";                                 // unable to translate ID to username
    /**
     * The request and response values differ ("sessionIdRequest" and "sessionIdResponse"), so a
     * reply can never be mistaken for the request it answers. The same holds for every
     * request/reply pair below.
     */
    public static final String EXECUTION_SESSION_ID_RESPONSE = "sessionIdResponse";                                 // translated ID to username
    public static final String EXECUTION_SESSION_ID_REQUEST = "sessionIdRequest";                                   // request to translate ID to username
    public static final String EXECUTION_STATUS_UPDATE = "statusUpdate";                                            // update of workflow status 
    public static final String EXECUTION_REGISTER_WORKFLOW_FOR_STATUS_UPDATES = "registerWorkflowForStatusUpdates"; // register for updates on workflow status
    public static final String EXECUTION_DEREGISTER_WORKFLOW_FOR_STATUS_UPDATES = "deregisterWorkflowForStatusUpdates"; // deregister for updates on workflow status
    public static final String EXECUTION_STOP_WORKFLOW = "stopExecutingWorkflow";                                   // stop an executing workflow
    public static final String EXECUTION_RESET_WORKFLOW = "resetWorkflow";                                          // resets the workflow
    public static final String EXECUTION_INVALID_SESSION = "invalidSessionKey";                               // sessionKey has expired
    public static final String EXECUTION_REMAP_EXECUTION = "remapExecution";                               // sessionKey ...renew force recover all?
    public static final String EXECUTION_EXECUTION_EVENT = "executionEvent";                               // workflow execution event happened ... updates naming
    /**
     * Unlike its camelCase neighbours, the value sent here is the upper-case text
     * "EXECUTION_EXECUTE_REFUSED". A receiver must match that exact string, not "executeRefused".
     */
    public static final String EXECUTION_EXECUTE_REFUSED = "EXECUTION_EXECUTE_REFUSED";                               // workflow execition refused really just an ack
        
    
    // NetworkManager
    public static final String NETWORK_CONNECT = "connect";                                                         // make connection to another root router
    public static final String NETWORK_START_SERVER = "startServer";                                                // start a local server
    public static final String NETWORK_BYE = "bye";                                                                 // say goodbye to another root router
    public static final String NETWORK_PING = "ping";                                                               // ping another root router
    public static final String NETWORK_SEND_FILE = "fileTransfer";                                                  // send file to another root router
    public static final String NETWORK_LIST_CONNECTIONS = "listConnections";                                        // list all current connections
    public static final String NETWORK_STOP_SERVER = "stopServer";                                                  // stop the integrated server
    public static final String NETWORK_MESSAGE_TRANSFER = "messageTransfer";                                        // send message to other Router
    public static final String NETWORK_SERVER_STATUS = "serverStatus";                                              // communicator Status of a server
    public static final String NETWORK_GET_FILE = "getFile";                                                        // get remote file
    public static final String NETWORK_PUT_FILE = "putFile";                                                        // put into remote file
    public static final String NETWORK_FILE_CHECK = "fileCheck";                                                    // check file exists
    public static final String NETWORK_NETWORK_OPERATION_FAILED = "networkOperationFailed";                         // network operation failed
    public static final String NETWORK_FILE_TRANSFER_PROGRESS = "fileTransferProgress";                             // file transer progress               
    public static final String NETWORK_DIR_LISTING = "dirListing";                                                  // get listing of a directory
    public static final String NETWORK_SERVER_DEATH = "serverDeath";                                                // server died message from NCEs to VE
    public static final String NETWORK_SERVER_BIRTH = "serverBirth";                                                // server recovery message from NCEs to VE
    public static final String NETWORK_CONNECTION_STATUS = "connectionStatus";                                      // request for connection status
    public static final String NETWORK_FIND_CONNECTION = "findConnection";                                          // request to find another server
    public static final String NETWORK_FIND_CONNECTION_REPLY = "findConnectionReply";                               // reply to another server request
    public static final String NETWORK_MKDIR = "mkdir";                                                             // create a directory on remote machine
    /**
     * A value is only the text compared between ends. Renaming the Java field is harmless, but
     * editing the quoted string breaks any peer still sending the old text.
     */
    public static final String NETWORK_STOP_FILE_TRANSFER = "stopFileTransfer";                                         // stop a remote file transfer at their side
    
    // RemoteBrowser Query
    public static final String REMOTE_BROWSER_QUERY = "remoteBrowserQuery";

    // ServerMessage Types
    public static final String SERVER_LIST_LIBRARY_DEFS = "listLibraryDefs";                 // retrieve list of module libraries
    public static final String SERVER_GRID_VARIABLE_POLICY = "gridVariablePolicy";                 // retrieve list policy on grid variables
    public static final String SERVER_LIST_PACKAGE_DEFS = "listPackageDefs";                 // retrieve list of packages
    public static final String SERVER_LIST_EXECUTABLE_PATHS = "listExecutablePaths";             // retrieve list of executable paths
    public static final String SERVER_WORKFLOW_SCRATCHDIR = "workflowScratchDir";             // workflow scratchdir on a per-workflow per-user basis
    public static final String SERVER_COMBINED_SETTINGS = "combinedSettings";                // retrieve combinedsettings                 
    public static final String SERVER_COMBINED_SETTINGS_CLI = "combinedSettingsCLI";           // retrieve combinedsettings for cli version
    public static final String SERVER_PIPELINE_UTILITIES_PATH = "pipelineUtilitiesPath";         // redeploy master file
    public static final String SERVER_EXECUTABLE_NOT_FOUND_WARNING = "executableNotFoundWarning";   // executable not found warning
    public static final String SERVER_PARAMETER_FILE_NOT_FOUND_WARNING = "parameterFileNotFoundWarning";// parameter file not found warning
    public static final String SERVER_DO_GARBAGE_COLLECTION = "doGarbageCollection";           // perform garbage collection on server
    public static final String SERVER_GET_PREFERENCES = "getServerPreferences";
    public static final String SERVER_SET_PREFERENCES = "setServerPreferences";
    public static final String SERVER_GET_SERVERINFO = "getServerInfo";
    public static final String SERVER_REQUEST_PREF_EDIT_REPLY = "requestPrefEditReply";
    public static final String SERVER_MEMORY_FOOTPRINT = "getMemoryFootprint";
    public static final String SERVER_THREAD_USAGE = "threadUsage";

    /**
     * These three values are distinct from "listConnections" in the network group, so a
     * server-level list request is not confused with a network one.
     */
    public static final String SERVER_CONNECTION_LIST = "serverConnectionList";
    public static final String SERVER_CONNECTION_HISTORY = "serverConnectionHistory";
    public static final String SERVER_USER_USAGE = "userUsage";

    public static final String SERVER_JOB_REPORT = "jobReport";

    public static final String SERVER_BREAK_A_CONNECTION = "serverBreakAConnection";

    // ExecutionHistory
    public static final String EXECUTION_LIST_SESSION_HISTORY = "listSessionHistory";                             // execution history
    public static final String EXECUTION_LIST_SESSIONS = "listSessions";             // execution history
    public static final String EXECUTION_LIST_SESSIONS_REPLY = "listSessionsReply";             // execution history reply

    /**
     * The value is "stopWorkflow", which differs from EXECUTION_STOP_WORKFLOW
     * ("stopExecutingWorkflow"). The two constants name different commands even though the field
     * names are close.
     */
    public static final String SERVER_STOP_WORKFLOW = "stopWorkflow";

    public static final String EXECUTION_GET_RECONNECT_WORKFLOW_XML = "reconnectXML";             // execution reconnect (possibly need to go to master and back here)
    public static final String EXECUTION_GET_RECONNECT_WORKFLOW_XML_REPLY = "reconnectXMLReply";            // replace message with reconnect info...
    public static final String SERVER_PROXY_CREDENTIALS = "proxyCredentials";

    public static final String SERVER_GENERATE_CERTIFICATE = "generateCertificate";
    
    /**
     * From here to SERVER_RESTARTING_SERVER, each value equals its own field name in upper case,
     * for example "SERVER_CHECK_UPDATES".
     */
    public static final String SERVER_MESSAGE_USERS = "SERVER_MESSAGE_USERS";
    public static final String SERVER_CHECK_UPDATES = "SERVER_CHECK_UPDATES";
    public static final String SERVER_UPDATE_LOGS = "SERVER_UPDATE_LOGS";
    public static final String SERVER_INSTALL_UPDATES = "SERVER_INSTALL_UPDATES";
    public static final String SERVER_INSTALLING_UPDATES = "SERVER_INSTALLING_UPDATES";
    public static final String SERVER_RESTARTING_SERVER = "SERVER_RESTARTING_SERVER";
    
    public static final String SERVER_DIR = "serverDir";
    public static final String SERVER_DIR_HOME = "serverDirHome";
    public static final String SERVER_DIR_MODE = "serverDirMode";
    /**
     * The value is "serverDirRecursive", without "Mode" in the text, although the field name
     * contains MODE.
     */
    public static final String SERVER_DIR_MODE_RECURSIVE = "serverDirRecursive";
    public static final String SERVER_DIR_MODE_RECURSIVE_VALIDATION = "serverDirRecursiveValidation";
    public static final String SERVER_DIR_MODE_CANCEL = "serverDirModeCancel";
    public static final String SERVER_FILE_MKDIR = "serverFileMkdir";
    public static final String SERVER_FILE_COPY = "serverFileCopy";
    public static final String SERVER_FILE_MOVE = "serverFileMove";
    public static final String SERVER_FILE_DELETE = "serverFileDelete";
    
    
    public static final String SERVER_IDA_TRANSFER = "idaTransfer";
    public static final String SERVER_IDA_CANCEL = "idaCancel";
    public static final String SERVER_GENERATE_METADATA_XML = "generateMetadataXMLFiles";
    /**
     * The field name is used as it stands. The value sent is "generateMetadataXMLFilesResponse".
     */
    public static final String SERVER_GENERATE_METADATA_XML_RESPONE = "generateMetadataXMLFilesResponse";
    public static final String IDA_STATUS_UPDATE = "idaStatusUpdate";
    public static final String IDA_USERPS = "idaUserps";
    
   
    public static final String SERVER_XNAT_TRANSFER = "xnatTransfer";
    public static final String SERVER_XNAT_CANCEL = "xnatCancel";
    public static final String XNAT_STATUS_UPDATE = "xnatStatusUpdate";
    public static final String XNAT_USERRENEW = "xnatUserRenew";
      
    
    public static final String PARSE_METADATA_STUDY_REQUEST = "parseMetaStudyRqst";
    public static final String PARSE_CSV_STUDY_REQUEST = "parseCsvStudyRqst";    
    public static final String PARSE_STUDY_RESPONSE = "parseStudyRspn";
    
    public static final String UI_MESSAGE_USER = "uiMessageUser";

   
    //*****************
    // commandmanager

    public static final String SERVER_IS_USER_ADMIN = "serverIsUserAdmin";
    public static final String COMMAND_MANAGER_SHUTDOWN = "shutdown";
    public static final String COMMAND_BOUNCE = "bounceMessage";

    //************************
    // execution/web messages
    public static final String EXECUTION_STATUS_QUERY = "execStatusQuery";
    public static final String EXECUTION_STATUS_QUERY_RESPONSE = "execStatusQueryResponse";
    public static final String EXECUTION_STATUS_DEREGISTER_UPDATES = "execStatusQueryDeregisterUpdates";

    public static final String EXECUTION_LOGS_QUERY = "logsQuery";
    public static final String EXECUTION_LOGS_QUERY_RESULT = "logsQueryResult";

    public static final String EXECUTION_COMMAND_QUERY = "commandQuery";
    public static final String EXECUTION_COMMAND_QUERY_RESULT = "commandQueryResult";
    public static final String EXECUTION_OUTPUT_FILES_QUERY = "outputFilesQuery";
    public static final String EXECUTION_OUTPUT_FILES_QUERY_RESULT = "outputFilesQueryResult";

    public static final String EXECUTION_RESTART_MODULE = "restartModule";
    public static final String EXECUTION_CANCEL_MODULE = "cancelModule";
    public static final String EXECUTION_RESTART_MODULE_RESPONSE = "restartModuleResponse";
    
    //**java pipeline specific**//
    //Server Statistic
    public static final String SERVER_STAT = "serverStat";
    //Java Pipeline System Info
    public static final String SYSTEM_INFO = "systemInfo";
    // email configuration
    public static final String USER_EMAIL_CONFIG = "userEmailConfig";
    public static final String USER_EMAIL_CONFIG_TEST = "userEmailConfigTest";
    // file type module suggestion
    public static final String MODULE_SUGGEST = "moduleSuggest";
    public static final String MODULE_SUGGEST_RESPONSE = "moduleSuggestResponse";
    //secure access tokens
    public static final String ACCESS_TOKENS = "accessTokens";
    //get image data, i.e. bytes, to put in client memory page so it can be removed from server
    //after access to get image
    public static final String OUTPUT_IMAGE = "outputImage";
    public static final String OUTPUT_IMAGE_RESPONSE = "outputImageResponse";
    //get local upload directory from server
    public static final String LOCAL_UPLOAD_DIR = "localUploadDir";
    public static final String LOCAL_UPLOAD_DIR_RESPONSE = "localUploadDirResponse";
    // server library definitions
    public static final String SERVER_LIBRARY_USER_ACTION = "server_library_user_action";
    public static final String SERVER_LIBRARY_USER_ACTION_RESPONSE = "server_library_user_action_response";
    public static final String SERVER_LIBRARY_GET_USER_HISTORY = "server_library_get_user_history";
    public static final String SERVER_LIBRARY_GET_USER_HISTORY_RESPONSE = "server_library_get_user_history_response";
    public static final String SERVER_LIBRARY_ADMIN_ACTION = "server_library_admin_action";
    public static final String SERVER_LIBRARY_ADMIN_ACTION_RESPONSE = "server_library_admin_action_response";

    //scratchdir
    public static final String SERVER_LIBRARY_OPEN_FILE_FROM_SCRATH_DIR ="server_library_open_file_from_scratch_dir";
    /**
     * Built from the request value, this comes to
     * "server_library_open_file_from_scratch_dir_response". It is still a compile-time constant,
     * so it is inlined like the others, and changing the request value changes this one too.
     */
    public static final String SERVER_LIBRARY_OPEN_FILE_FROM_SCRATH_DIR_RESPONSE =SERVER_LIBRARY_OPEN_FILE_FROM_SCRATH_DIR+"_response";


   
//server useroption  
    public static final String SERVER_USER_QUERY = "server_user_query";
    public static final String SERVER_USER_QUERY_RESPONSE = "server_user_query_response";
}
