/*
 * Builds the execution graph on top of the generic Graph. It registers executable and
 * post-processing nodes in the inherited node, root and leaf tables with empty edge maps, and it
 * records which input parameters of which module each output parameter feeds, which
 * getConnectionMapping looks up by scanning. Session id and username are stored only on the root
 * graph; a subgraph's getters and setters forward to the root whenever it is also an
 * ExecutionGraph.
 */
package execution;

import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.node.PostProcessingNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import util.graph.Graph;

public class ExecutionGraph extends Graph<ExecutionNode> {

    public ExecutionGraph() {
    }

    public ExecutionGraph(Graph parentGraph) {
        super(parentGraph);
    }

    public void addConnectionMapping(String outputParamId, String inputModuleId, String inputParamId) {

        if (outputParamId == null) {
            throw new IllegalArgumentException("Output parameter id can't be null");
        }

        if (inputModuleId == null) {
            throw new IllegalArgumentException("Input module id can't be null");
        }

        if (inputParamId == null) {
            throw new IllegalArgumentException("Input parameter id can't be null");
        }

        ConnectionMapping cm = new ConnectionMapping(outputParamId, inputModuleId, inputParamId);
        connectionMappings.add(cm);
    }

    /**
     * A name already in the table is ignored, so the node first added under that name keeps its
     * edges. A new node has no edges yet, which is why it goes into both the root and leaf tables.
     */
    public void addExecutableNode(ExecutableNode node) {

        String nodeName = node.getName();

        if (!nodeTable.containsKey(nodeName)) {
            
            nodeTable.put(nodeName, node);
            rootTable.put(nodeName, node);
            leafTable.put(nodeName, node);
            
            parentEdges.put(nodeName, new HashMap<>());
            childrenEdges.put(nodeName, new HashMap<>());
        }
    }

    /**
     * Unlike addExecutableNode, this replaces any node of the same name and resets its edge maps
     * to empty.
     */
    public void addPostProcessingNode(PostProcessingNode node) {
        String nodeName = node.getName();
        nodeTable.put(nodeName, node);
        rootTable.put(nodeName, node);
        leafTable.put(nodeName, node);

        parentEdges.put(nodeName, new HashMap<>());
        childrenEdges.put(nodeName, new HashMap<>());
    }
    
    /**
     * Scans every mapping. The stored ids are never null, so a null argument matches nothing and
     * yields an empty set; each call returns a new set.
     */
    public Set<String> getConnectionMapping(String outputParamId, String moduleId) {

        Set<String> inputParamIds = new HashSet<String>();

        for (ConnectionMapping connectionMapping : connectionMappings) {

            if (connectionMapping.OutputParameterId.equals(outputParamId)
                    && connectionMapping.InputModuleId.equals(moduleId)) {

                inputParamIds.add(connectionMapping.InputParameterId);
            }
        }

        return inputParamIds;
    }

    /**
     * Nodes that the base Graph creates from a name become ExecutableNode objects bound to this
     * graph.
     */
    @Override
    protected ExecutionNode createNode(String name) {
        return new ExecutableNode(name, this);
    }
    /**
     * A HashSet, so adding the same triple twice keeps one entry, through ConnectionMapping's
     * equals and hashCode.
     */
    private final Set<ConnectionMapping> connectionMappings = new HashSet<ConnectionMapping>();
    private String sessionID;
    private String username;

    /**
     * When the root graph is some other Graph type, the value is not stored anywhere.
     */
    public void setSessionID(String sessionID) {
        Graph rootGraph = this.getRootGraph();
        if (this.equals(rootGraph)) {
            this.sessionID = sessionID;
        } else if (rootGraph instanceof ExecutionGraph) {
            ((ExecutionGraph) rootGraph).setSessionID(sessionID);
        }
    }

    /**
     * Read from the root graph, so every ExecutionGraph under the same root reports the same
     * value.
     */
    public String getSessionID() {
        Graph rootGraph = this.getRootGraph();
        if (this.equals(rootGraph)) {
            return sessionID;
        } else if (rootGraph instanceof ExecutionGraph) {
            return ((ExecutionGraph) rootGraph).getSessionID();
        }
        return this.sessionID;
    }

    public void setUsername(String username) {
        Graph rootGraph = this.getRootGraph();
        if (this.equals(rootGraph)) {
            this.username = username;
        } else if (rootGraph instanceof ExecutionGraph) {
            ((ExecutionGraph) rootGraph).setUsername(username);
        }
    }

    public String getUsername() {
        Graph rootGraph = this.getRootGraph();
        if (this.equals(rootGraph)) {
            return username;
        } else if (rootGraph instanceof ExecutionGraph) {
            return ((ExecutionGraph) rootGraph).getUsername();
        }
        return this.username;
    }

    private class ConnectionMapping {

        public String OutputParameterId;
        public String InputModuleId;
        public String InputParameterId;

        public ConnectionMapping(String OutputParameterId, String InputModuleId, String InputParameterId) {
            this.OutputParameterId = OutputParameterId;
            this.InputModuleId = InputModuleId;
            this.InputParameterId = InputParameterId;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final ConnectionMapping other = (ConnectionMapping) obj;
            // Each id matches when both fields are the same reference, including both null, or
            // when equals holds.
            if (this.OutputParameterId != other.OutputParameterId && (this.OutputParameterId == null || !this.OutputParameterId.equals(other.OutputParameterId))) {
                return false;
            }
            if (this.InputModuleId != other.InputModuleId && (this.InputModuleId == null || !this.InputModuleId.equals(other.InputModuleId))) {
                return false;
            }
            if (this.InputParameterId != other.InputParameterId && (this.InputParameterId == null || !this.InputParameterId.equals(other.InputParameterId))) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the three ids in order with the multiplier 97, a null id counting as 0; ids
            // hashing to 1, 2 and 3 give ((3*97+1)*97+2)*97+3 = 2747625.
            int hash = 3;
            hash = 97 * hash + (this.OutputParameterId != null ? this.OutputParameterId.hashCode() : 0);
            hash = 97 * hash + (this.InputModuleId != null ? this.InputModuleId.hashCode() : 0);
            hash = 97 * hash + (this.InputParameterId != null ? this.InputParameterId.hashCode() : 0);
            return hash;
        }
    }
}
