/*
 * Contract for command handlers: each one receives the parsed data objects of one message, keyed
 * by their keys.
 */
package network.net.receiver;

import java.util.Map;

import network.net.DataObject;

public interface Receiver {
	
	/**
	 * Handles a received command. The data objects
	 * are keyed on their key fields
	 * @param parameterMapping
	 */
	public void receive( Map<String, DataObject> parameterMapping );
}
