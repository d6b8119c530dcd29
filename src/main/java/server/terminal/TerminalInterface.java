/*
 * Callbacks through which ServerTerminalManager hands each kind of server reply to a front end.
 * ServerUtilFrame's implementations post their widget work to the Swing event thread with
 * invokeLater.
 */
package server.terminal;

import entity.ram.SessionRAM;

import execution.userManagement.UserUsageItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

import network.net.CommunicatorInfo;

/**
 * A front end of the server terminal: shows what the server answers.
 */
public interface TerminalInterface {

    public void displayMemoryFootprint(ServerMemoryUsage smu);

    /**
     * token is passed along with the preferences in the same reply.
     */
    public void displayServerPreferences(Map<String, String> prefs, String token);

    public void displayThreadUsage(Integer threadCount, Integer threadPeak);

    public void displayJobReport(List<String> pluginJobs, List<String> gridManagerJobs, Set<String> dbJobs);

    public void displayConnectionList(List<CommunicatorInfo> connections);

    public void displayUserUsage(List<UserUsageItem> uuil);

    public void displayServerLogs(List<String> logs);

    public void displaySessions(List<SessionRAM> sessions);

    public void getWorkflowXMLCallback(String sessionToken, String xml, String fileName);

    /**
     * True after a Connected status, false after Not Connected.
     */
    public void setConnected(boolean connected);

    /**
     * The server refused a request (named by its message) because the user is not a server
     * administrator.
     */
    public void displayRefusal(String request);
}
