/*
 * Holds one saved server connection in public fields. Ordering and equality use the name, the
 * address and the user name, with nulls sorting first; the password and the flags take no part.
 */
package network;

import java.io.Serializable;

/**
 * A saved server connection of the user (pipeline.Userdata). The address is "host" or
 * "host:port".
 */
public class ConnectionInfo implements Comparable<ConnectionInfo>, Serializable {

    private static final long serialVersionUID = 1L;

    public String name = "";
    public String address = "";
    public String username = "";
    public String password = "";
    /** Whether the password is remembered. */
    public boolean hasPassword = false;
    public Boolean sendUsageStats = Boolean.FALSE;

    /** Ordered by name, then address, then user name. */
    @Override
    public int compareTo(ConnectionInfo other) {
        int c = compare(name, other.name);
        if (c == 0) {
            c = compare(address, other.address);
        }
        if (c == 0) {
            c = compare(username, other.username);
        }
        return c;
    }

    private static int compare(String a, String b) {
        // A null sorts before any string, and two nulls are equal.
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConnectionInfo)) {
            return false;
        }
        // Equal exactly when compareTo gives 0, which matches hashCode because both use the same
        // three fields.
        return compareTo((ConnectionInfo) obj) == 0;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (name != null ? name.hashCode() : 0);
        hash = 31 * hash + (address != null ? address.hashCode() : 0);
        hash = 31 * hash + (username != null ? username.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return name;
    }
}
