/*
 * Marks a sender as a task with a run method that threads can run.
 */
package network.net.sender;

public interface Sender extends Runnable {
	
	public void run();
}
