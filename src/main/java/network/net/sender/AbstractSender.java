/*
 * Base for all senders: run, as invoked by a thread or executor, simply calls send.
 */
package network.net.sender;

import java.io.IOException;

public abstract class AbstractSender implements Sender
{
	public abstract String getSenderType();
	
	public abstract void send();
	
	public abstract String generateXML() throws IOException;
	
	public void run()
	{
		send();
	}
}
