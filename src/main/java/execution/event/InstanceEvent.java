/*
 * Ties a node event either to one instance number or to a list of them, with instance set to -1
 * marking the list form. The single form is written as an instance attribute and the list form as
 * an instances child element, which is the layout NodeEvent.fromXML reads back.
 */
package execution.event;

import data.LoopIterator;

import execution.node.ExecutionNode;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Attribute;
import nu.xom.Element;

public class InstanceEvent extends NodeEvent {

    protected int instance;
    protected List<Integer> instances;

    /**
     * Leaves the list empty, so passing -1 here makes the event serialize as an empty instances
     * element.
     */
    public InstanceEvent(ExecutionNode node, TYPE type, LoopIterator iterator, int instance){
        super(node, type, iterator);
        this.instances = new ArrayList<Integer>();
        this.instance = instance;
    }

    public InstanceEvent(ExecutionNode node, TYPE type, LoopIterator iterator, List<Integer> instances){
        super(node, type, iterator);
        this.instance = -1;
        setInstances(instances);
    }

    public int getInstance(){
        return instance;
    }

    /**
     * Copies the caller's list so that later changes outside do not reach the event; null gives an
     * empty list.
     */
    private void setInstances(List<Integer> instances){
        this.instances = new ArrayList<Integer>();
        if (instances != null){
            this.instances.addAll(instances);
        }
    }

    public ArrayList<Integer> getInstances(){
        ArrayList<Integer> ret = new ArrayList<Integer>();
        ret.addAll(instances);
        return ret;
    }

    @Override
    protected Element toXMLElement() {
        Element element = super.toXMLElement();
        if (instance != -1) {
            element.addAttribute(new Attribute("instance", String.valueOf(instance)));
        } else {
            // For instances [2, 5] this produces an instances element with two instance children
            // holding 2 and 5.
            Element instancesElement = new Element("instances");
            for (Integer i : instances) {
                Element instanceElement = new Element("instance");
                instanceElement.appendChild(String.valueOf(i));
                instancesElement.appendChild(instanceElement);
            }
            element.appendChild(instancesElement);
        }
        return element;
    }
}
