/*
 * Stamps every network message it builds with the source given at construction, so callers supply
 * only the target communicator and the message to carry.
 */
package network.message;

import messaging.Message;

/**
 * Builds the network messages of one manager.
 */
public class NetworkMessageFactory {

    private final String source;

    public NetworkMessageFactory(String source) {
        this.source = source;
    }

    public Message generateNetworkMessageTransferMessage(String communicatorID, Message messageToSend) {
        return new NetworkMessageTransferMessage(source, communicatorID, messageToSend);
    }
}
