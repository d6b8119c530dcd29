/*
 * Checked exception signalling incompatible versions, optionally carrying a message.
 */
package network.net;

public class IncompatibleVersionException extends Exception
{
	static final long serialVersionUID = 1;
	
	public IncompatibleVersionException()
	{
		super();
	}
	
	public IncompatibleVersionException(String msg)
	{
		super(msg);
	}
}
