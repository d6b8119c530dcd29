/*
 * Builds and parses the sender string that marks a message as coming from a remote connection, in
 * the form NetworkManager@communicatorID&sourceManager. generateNetworkSource produces it, and the
 * one-argument constructor splits it back into the two fields, or sets both to null when the
 * string does not fit.
 */
package network;

public class NetworkSourceStruct {
  public static final String NETWORK_MESSAGE_REPLY_DIVIDER = "@";

    // Data
    public final String communicatorID;
    public final String sourceManager;

    /**
     * @param source String conforming to the format "NetworkManager" + NETWORK_MESSAGE_REPLY_DIVIDER + "communicatorID" + "&" + "sourceManager"
     */
    public NetworkSourceStruct(String source) {
        // Both separators are found from the end; for NetworkManager@c1&CommandManager the ID is
        // c1 and the manager is CommandManager. If either separator is missing or "@" comes after
        // "&", both fields are null. A trailing "&" gives an empty sourceManager.
        int indexOfColon = source.lastIndexOf(NETWORK_MESSAGE_REPLY_DIVIDER);
        int indexOfUnderscore = source.lastIndexOf("&");
        if ((indexOfColon == -1) || (indexOfUnderscore == -1) || (indexOfColon > indexOfUnderscore) || (indexOfUnderscore >= source.length())) {
            communicatorID = null;
            sourceManager = null;
        }
        else {
            communicatorID = source.substring(indexOfColon + 1, indexOfUnderscore);
            sourceManager = source.substring(indexOfUnderscore + 1);
        }
    }

    public NetworkSourceStruct(String communicatorID, String sourceManager) {
        this.communicatorID = communicatorID;
        this.sourceManager = sourceManager;
    }

    /**
     * Convenience method to generate in proper String format for source
     * @param communicatorID
     * @param sourceManager
     * @return a String in the format "NetworkManager" + NETWORK_MESSAGE_REPLY_DIVIDER + "communicatorID" + "&" + "sourceManager", or null if either argument is null
     */
    public static String generateNetworkSource(String communicatorID, String sourceManager) {
        if (communicatorID == null || sourceManager == null) {
            return null;
        }
        else {
            return "NetworkManager" + NETWORK_MESSAGE_REPLY_DIVIDER + communicatorID + "&" + sourceManager;
        }
    }

    @Override
    public String toString() {
        return "communicatorID=" + communicatorID + " sourceManager=" + sourceManager;
    }
}
