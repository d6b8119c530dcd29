/*
 * Names the string commands the two ends of a connection exchange. Communicator.receiveCommand
 * matches an incoming command name against these with an exact, case-sensitive equals to choose a
 * receiver, and it answers a PING_REPLY by releasing its ping semaphore instead.
 */
package network.net;

public class Command {

	public static final String PING = "ping";
	public static final String PING_REPLY = "pingReply";
	public static final String END_STRING = "end";
	public static final String FILE_TRANSFER = "fileTransfer";
	public static final String BYE = "goodBye";
	public static final String MESSAGE_TRANSFER = "messageTransfer";
	public static final String GET_FILE = "getFile";
	public static final String FILE_CHECK = "fileCheck";
	public static final String CLIENT_INFO = "clientInfo";
	public static final String FILE_CHECK_REPLY = "fileCheckReply";
	public static final String PROBLEM_REPLY = "problemReply";
	public static final String MKDIR = "mkdir";
	public static final String GET_DIR_LIST = "getDirList";
	public static final String SWITCH_TO_FILE_TRANSFER = "switchToFileTransfer";
	public static final String STOP_FILE_TRANSFER = "stopFileTransfer";

}
