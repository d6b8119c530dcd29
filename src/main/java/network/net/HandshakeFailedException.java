/*
 * Checked exception signalling a failed handshake, with an optional message.
 */
package network.net;

public class HandshakeFailedException extends Exception
{
	static final long serialVersionUID = 1;
	
	public HandshakeFailedException()
	{
		super();
	}
	
	public HandshakeFailedException(String msg)
	{
		super(msg);
	}
}
