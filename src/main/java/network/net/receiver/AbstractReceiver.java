/*
 * Base for all command handlers; it only restates receive as abstract for its subclasses.
 */
package network.net.receiver;

import java.util.Map;

import network.net.DataObject;

public abstract class AbstractReceiver implements Receiver {
	
	/**
	 * Takes the parameter list after the command
	 * has been run
	 * @param parameterMapping
	 */
	@Override
	abstract public void receive(Map<String, DataObject> parameterMapping );
}
