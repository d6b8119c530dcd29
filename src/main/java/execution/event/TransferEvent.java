/*
 * A TRANSFER event carrying progress as a transferred amount against a total, both written as
 * attributes and restored by NodeEvent.fromXML.
 */
package execution.event;

import data.LoopIterator;

import execution.node.ExecutionNode;

import nu.xom.Attribute;
import nu.xom.Element;

public class TransferEvent extends NodeEvent {

    protected long transferred;
    protected long total;

    /**
     * Values are stored as given, with no check tying transferred to total; fromXML builds the
     * event with -1 for both and then overwrites them.
     */
    public TransferEvent(ExecutionNode node, LoopIterator iterator, long transferred, long total) {
        super(node, TYPE.TRANSFER, iterator);
        this.transferred = transferred;
        this.total = total;
    }

    public long getTransferred() {
        return transferred;
    }

    public long getTotal() {
        return total;
    }

    @Override
    protected Element toXMLElement() {
        Element element = super.toXMLElement();
        element.addAttribute(new Attribute("transferred", String.valueOf(transferred)));
        element.addAttribute(new Attribute("total", String.valueOf(total)));
        return element;
    }
}
