/*
 * Describes an ERROR for a node instance: a message given at construction, an optional stack trace
 * rendered as text, and a continueToRun flag. All three are written into the XML form and restored
 * by NodeEvent.fromXML.
 */
package execution.event;

import data.LoopIterator;

import execution.node.ExecutionNode;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import nu.xom.Attribute;
import nu.xom.Element;

public class InstanceErrorEvent extends InstanceEvent {

    protected String error;
    protected String stackTrace;
    protected boolean continueToRun;

    public InstanceErrorEvent(ExecutionNode node, LoopIterator iterator, int instance, String error) {
        super(node, TYPE.ERROR, iterator, instance);
        this.error = error;
    }

    /**
     * Rejects null, then prints the full trace into a string; the flush is needed so that text
     * held by the BufferedWriter reaches the StringWriter before it is read.
     */
    public void setStackTrace(Throwable t){
        if (t == null){
            throw new IllegalArgumentException("Throwable can't be null");
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(new BufferedWriter(sw));
        t.printStackTrace(pw);
        pw.flush();
        pw.close();
        stackTrace = sw.toString();
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public String getError() {
        return error;
    }

    public boolean isContinueToRun() {
        return continueToRun;
    }

    public void setContinueToRun(boolean continueToRun) {
        this.continueToRun = continueToRun;
    }

    @Override
    protected Element toXMLElement() {
        Element element = super.toXMLElement();
        // String.valueOf writes a null error or trace as the text null, which fromXML then reads
        // back as that text.
        element.addAttribute(new Attribute("error", String.valueOf(error)));
        element.addAttribute(new Attribute("stackTrace", String.valueOf(stackTrace)));
        element.addAttribute(new Attribute("continueToRun", String.valueOf(continueToRun)));
        return element;
    }


}
