/*
 * Extends an instance event with a job identifier, or a list of identifiers, mirroring the single
 * and list forms of InstanceEvent. A non-null jobId selects the single form, written as an
 * attribute; otherwise jobIds is written as a jobIds child element.
 */
package execution.event;

import data.LoopIterator;

import execution.node.ExecutionNode;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Attribute;
import nu.xom.Element;

public class JobEvent extends InstanceEvent {

    protected String jobId;
    protected List<String> jobIds;

    public JobEvent(ExecutionNode node, TYPE type, LoopIterator iterator, int instance, String jobId){
        super(node, type, iterator, instance);
        this.jobId = jobId;
        this.jobIds = null;
    }

    /**
     * The identifiers are copied into a new list, and null gives an empty one.
     */
    public JobEvent(ExecutionNode node, TYPE type, LoopIterator iterator, List<Integer> instances, List<String> jobIds){
        super(node, type, iterator, instances);
        this.jobId = null;
        this.jobIds = new ArrayList<String>();
        if (jobIds != null){
            this.jobIds.addAll(jobIds);
        }
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * Unlike getInstances, this hands out the stored list itself, so changes made by a caller
     * alter the event.
     */
    public List<String> getJobIds(){
        return jobIds;
    }

    @Override
    protected Element toXMLElement() {
        Element element = super.toXMLElement();
        if (jobId != null) {
            element.addAttribute(new Attribute("jobId", jobId));
        } else {
            Element jobIdsElement = new Element("jobIds");
            for (String jid : jobIds) {
                Element jobIdElement = new Element("jobId");
                jobIdElement.appendChild(jid);
                jobIdsElement.appendChild(jobIdElement);
            }
            element.appendChild(jobIdsElement);
        }
        return element;
    }
}
