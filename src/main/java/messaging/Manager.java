/*
 * Defines a runnable component that exchanges Message objects with named subscribers;
 * ManagerLoader runs each one on its own thread and subscribes it and the CommandManager to each
 * other.
 */
package messaging;

import java.util.HashMap;
import java.util.List;

public interface Manager extends Runnable{
    
    public void addSubscriber(Manager subscriber);
    public Manager getSubscriber(String name);
    public HashMap<String,Manager> getSubscriber();
    public String getName();
    public void enqueueMessage(Message message);
    public void run();
    public Message createMessage(String messageBody);
    public Message createMessage(List<String> sink, String messageBody);
    public Message createMessage(String sink, String messageBody);
    public Message createMessage(List<String> sink, String messageBody, Object obj);
    public Message createMessage(String sink, String messageBody, Object obj);
    public void setName(String name);
    
}
