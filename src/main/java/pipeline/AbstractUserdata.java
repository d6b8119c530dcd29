/*
 * Declares one query returning a list of ConnectionInfo entries.
 */
package pipeline;

import java.util.List;

import network.ConnectionInfo;

public interface AbstractUserdata {
    public List<ConnectionInfo> getConnections();
}
