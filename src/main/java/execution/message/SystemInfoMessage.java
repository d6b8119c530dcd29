/*
 * The public fields are filled from Constants when the message is constructed, so they always
 * describe the sending process; the two-argument constructor leaves the e-mail settings null.
 */
package execution.message;

import messaging.AbstractMessage;

import pipeline.Constants;

import server.util.UserEmailConfig;

/**
 * Tells the other end of a connection which release, interface and operating system this process
 * runs. The server variant also carries the user's e-mail settings.
 */
public class SystemInfoMessage extends AbstractMessage {

	static final long serialVersionUID = 1L;

	/**
	 * Public and mutable, copied from Constants per instance, so the receiving side reads the
	 * sender's values directly.
	 */
	public int majorReleaseNumber = Constants.majorReleaseNumber;
	public int minorReleaseNumber = Constants.minorReleaseNumber;
	public int pointReleaseNumber = Constants.pointReleaseNumber;
	public int buildNumber = Constants.buildNumber;
	public String pipelineInterface = Constants.pipelineInterface();
	public String osName = Constants.OSName;
	public String osVersion = Constants.OSVersion;

	private final UserEmailConfig emailConfig;

	public SystemInfoMessage(String source, String sink) {
		this(source, sink, null);
	}

	public SystemInfoMessage(String source, String sink, UserEmailConfig emailConfig) {
		super(source, sink, "systemInfo");
		this.emailConfig = emailConfig;
	}
}
