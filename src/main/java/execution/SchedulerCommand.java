/*
 * Base for the commands the schedulers queue: it holds the node, listener, bridge and iterator,
 * leaves the work to execute, and offers stop as an empty hook that shutdownScheduler calls on
 * running commands.
 */
package execution;

import data.LoopIterator;

import execution.event.ExecutionListener;
import execution.node.ExecutionNode;

public abstract class SchedulerCommand {
    
    protected final ExecutionNode execNode;
    protected final ExecutionListener execListener;
    protected final LoopIterator iterator;
    protected final ExecutionBridge execBridge;
    
    public SchedulerCommand(ExecutionNode execNode, ExecutionListener execListener, ExecutionBridge execBridge, LoopIterator iterator) {
        
        this.execNode = execNode;
        this.execListener = execListener;
        this.iterator = iterator;
        this.execBridge = execBridge;
    }
    
    public abstract void execute();
    
    public void stop() {
        
         //DO Nothing. This is just a small hook to represent a cleanup method
    }
    
    @Override
    public String toString() {
        
        // The result names the pool thread while the command runs. With session s1, node Align and
        // no iterator it reads ClientExecuteNodeCommands1-Align, with the session joined to the
        // class name without a separator.
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        
        if (execNode != null) {
            
            sb.append(execNode.getSessionId());
            sb.append("-");
            sb.append(execNode.getName());
            
            //Iterators have names too!
            sb.append(iterator != null ? iterator.toString() : "");
        }
        
        return sb.toString();
    }
}
