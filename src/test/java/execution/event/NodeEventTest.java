package execution.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.LoopIterator;
import data.module.ConcreteModule;

import entity.EntityRequest;

import execution.ExecutionGraph;
import execution.node.ExecutableNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Node events written to XML and read back, as the remote path sends them. */
public class NodeEventTest {

    @Test
    public void eventsReadBackFromXmlAreTheSameEvents() {
        ExecutionGraph g = new ExecutionGraph();
        g.setSessionID("17");
        ExecutableNode node = new ExecutableNode("A", g);
        ConcreteModule m = new ConcreteModule();
        m.setID("A");
        node.setModule(m);
        final List<NodeEvent> fired = new ArrayList<NodeEvent>();
        node.setExecutionListener(new ExecutionListener() {
            public void executionEvent(NodeEvent event) {
                fired.add(event);
            }

            public void nodeComplete(EntityRequest request) {
            }
        });
        LoopIterator it = new LoopIterator("loop:2");
        node.fireErrorEvent(it, 3, "boom", new Exception("cause"), true);
        node.fireJobsEvent(NodeEvent.TYPE.QUEUED, it, Arrays.asList(1, 2), Arrays.asList("j1", "j2"));
        node.fireInstanceCompleteEvent(null, 4, 0);
        node.fireTransferEvent(null, 10, 20);

        for (NodeEvent evt : fired) {
            String xml = evt.toXML();
            NodeEvent back = NodeEvent.fromXML(xml);
            assertEquals(evt.getClass(), back.getClass());
            assertEquals("A", back.getNodeName());
            assertEquals(m.getType(), back.getNodeType());
            assertEquals("17", back.getSessionId());
            back.setNode(node);
            assertEquals(xml, back.toXML());
        }
        InstanceErrorEvent err = (InstanceErrorEvent) NodeEvent.fromXML(fired.get(0).toXML());
        assertTrue(err.isContinueToRun());
        assertEquals("boom", err.getError());
        assertEquals("loop:2", err.getIterator().toString());
    }
}
