/*
 * Carries one failure report: a problem code, usually one of the string constants below, plus a
 * free-text detail and the id it concerns. An optional web client id can be set after
 * construction. Receivers build these and hand them to the acceptor or communicator that reports
 * the failure.
 */
package network.net;

public class ProblemReply {
	
	/**
	 * Problem codes stored in the problem field; the receivers in this package pass the same
	 * constants both to ProblemReply and to sendProblemReply.
	 */
	public final static String UNABLE_TO_WRITE_TO_SINK =   "unable to write to sink";
	public final static String SOURCE_FILE_DOES_NOT_EXISTS = "source file does not exist";
	public final static String INVALID_COMMUNICATOR_ID = "invalid communicator id";
	public final static String UNABLE_TO_START_SERVER = "unable to start server";
	public final static String UNKNOWN_HOST = "unknownHost";
	public final static String IO_EXCEPTION = "ioException";
	public final static String INSUFFICIENT_PERMISSIONS = "insufficient_permissions";
	
	private final String problem;
	
	private final String detail;
	
	private final String id;
	
	/**
	 * The only mutable field; it stays null unless setWebClientID is called, and getWebClientID
	 * returns that null for non-web clients.
	 */
	private String webClientID;
	
	/**
	 * constructor
	 * @param problem
	 * @param detail
	 * @param id
	 */
	public ProblemReply( String problem, String detail, String id ) {
		
		this.problem = problem;
		this.detail = detail;
		this.id = id;
	}

	/**
	 * Get the problem detail
	 * @return
	 */
	public String getDetail() {
		
		return detail;
	}

	/**
	 * Get the communicator id relating to this problem
	 * @return
	 */
	public String getId() {
		
		return id;
	}
	
	/**
	 * Set that this is a web client
	 * The web client id will be returned
	 * @param webClientID
	 */
	public void setWebClientID( String webClientID ) {
		
		this.webClientID = webClientID;
	}
	
	/**
	 * Get the web client id
	 * Will be null if this is not a 
	 * web client
	 * @return
	 */
	public String getWebClientID() {
		
		return this.webClientID;
	}
	
	/**
	 * Get the problem constant
	 * @return
	 */
	public String getProblem() {
		
		return problem;
	}
	
	/**
	 * String rep
	 * @return
	 */
	@Override
	public String toString() {
		
		// webClientID is left out, so two replies that differ only in that field print the same.
		return "(problem=" + problem + " detail=" + detail + " id=" + id + ")";
	}
}
