/*
 * Defines the serializable contract for messages passed between managers: a sender, a list of
 * destination names, a message string, an optional attached object, and reply-to lists for local
 * managers and remote network sources. It also carries a username and a web client ID. The
 * constants give the names of the managers.
 */
package messaging;

import java.io.Serializable;
import java.util.List;

import network.NetworkSourceStruct;

public interface Message extends Serializable{

    // Objects can be sent along with the message
    public boolean containsObject();
    public Object getObject();

    public void addReplyToLocal(String destination,String from);
    
    public void addReplyToRemote(String from);

    public String getFrom();

    public String getMessage();

    public List<String> getReplyToLocal();

    public List<NetworkSourceStruct> getReplyToRemote();

    public List<String> getTo();

    public void setFrom(String from);

    public void setTo(List<String> to);

    public void setTo(String to);

    public void setReplyToLocal(List<String> replyTo);

    /**
     * Remote reply targets can be set either from strings or directly as NetworkSourceStruct
     * values, while getReplyToRemote returns the struct form.
     */
    public void setReplyToRemote(List<String> replyTo);

    public void setReplyToRemoteUsingNSS(List<NetworkSourceStruct> replyTo);

    public void setUsername(String username);

    public String getUsername();

    public String getWebClientID();
    public void setWebClientID(String webClientID);

    public List<String> getUnformattedReplyToRemote();

    // MANAGERS
    public static final String MANAGER_CLI = "CLIManager";
    public static final String MANAGER_COMMAND = "CommandManager";
    public static final String MANAGER_CONNECTION = "ConnectionManager";
    public static final String MANAGER_DATA = "DataManager";
    public static final String MANAGER_EXECUTION = "ExecutionManager";
    public static final String MANAGER_GUI = "GUIManager";
    public static final String MANAGER_NETWORK = "NetworkManager";
    public static final String MANAGER_SERVER = "ServerManager";
    public static final String MANAGER_SERVER_UTIL = "ServerUtil";
    public static final String MANAGER_SERVLET = "ServletManager";
}
