package execution;

import execution.node.ExecutionNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The execution status of a graph for current execution This is strictly
 * temporary stuff.
 */
public class ExecutionGraphState {

    /**
     * Both sets are synchronized wrappers, so single add and remove calls may come from different
     * threads.
     */
    public ExecutionGraphState(ExecutionNode parentGraphNode, ExecutionGraph executionGraph) {
        this.parentGraphNode = parentGraphNode;
        this.executionGraph = executionGraph;
        this.incompleteNodes = Collections.synchronizedSet(new HashSet<String>());
        this.runningNodes = Collections.synchronizedSet(new HashSet<String>());
    }

    public void removeNode(String nodeName) {
        // A finished node leaves both sets.
        incompleteNodes.remove(nodeName);
        runningNodes.remove(nodeName);
    }

    public void addIncompleteNode(String nodeName) {
        incompleteNodes.add(nodeName);
    }
    
    /**
     * Invariant: every running node is also in incompleteNodes.
     */
    public void addRunningNode(String nodeName) {
        
        //running nodes are also incomplete
        addIncompleteNode(nodeName);
        runningNodes.add(nodeName);
    }
    
    public void resetRunningNode(String nodeName) {
        
        //a running node is reset and now is incomplete but does NOT have a running status
        addIncompleteNode(nodeName);
        runningNodes.remove(nodeName);
    }
    
    public Set<String> getRunningNodes() {
        
        // Returns the live synchronized set, not a copy. Callers must hold its lock while
        // iterating.
        return runningNodes;
    }

    public boolean hasIncompleteNodes() {

        // The graph is complete once no node remains incomplete, whether running or not.
        return !incompleteNodes.isEmpty();
    }

    public ExecutionGraph getExecutionGraph() {
        return executionGraph;
    }

    public ExecutionNode getParentGraphNode() {
        return parentGraphNode;
    }
    private final Set<String> incompleteNodes;
    private final Set<String> runningNodes;
    private final ExecutionNode parentGraphNode;
    private final ExecutionGraph executionGraph;
}
