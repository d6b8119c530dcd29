/*
 * Records the COMPLETE outcome of one or several node instances, adding an exit code and a start
 * time to the instance data. The end time is kept in the inherited event time, so getTime gives
 * the end once setEndTime is called.
 */
package execution.event;

import data.LoopIterator;

import execution.node.ExecutionNode;

import java.util.List;

import nu.xom.Attribute;
import nu.xom.Element;

public class InstanceCompleteEvent extends InstanceEvent {
    protected int exitCode;
    protected long startTime;

    public InstanceCompleteEvent(ExecutionNode node, LoopIterator iterator, int instance) {
        super(node, TYPE.COMPLETE, iterator, instance);
    }

    public InstanceCompleteEvent(ExecutionNode node, LoopIterator iterator, List<Integer> instances) {
        super(node, TYPE.COMPLETE, iterator, instances);
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    /**
     * Only exit code zero counts as normal; any other value, negative ones included, does not.
     */
    public boolean exitedNormally() {
        return exitCode == 0;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Writes into the inherited time field, replacing the timestamp taken at construction.
     */
    public void setEndTime(long endTime){
        setTime(endTime);
    }

    @Override
    protected Element toXMLElement() {
        // A start time that was never set is written as 0.
        Element element = super.toXMLElement();
        element.addAttribute(new Attribute("exitCode", String.valueOf(exitCode)));
        element.addAttribute(new Attribute("startTime", String.valueOf(startTime)));
        return element;
    }
}
