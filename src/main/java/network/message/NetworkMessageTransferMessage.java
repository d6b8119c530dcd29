/*
 * Wraps one message together with the ID of the communicator whose connection should carry it,
 * addressed to the network manager under the type "messageTransfer". Only the source differs
 * between instances, since the target and type are fixed in the constructor.
 */
package network.message;

import messaging.AbstractMessage;
import messaging.Message;

/**
 * Asks NetworkManager to send a message to the peer of a communicator.
 */
public class NetworkMessageTransferMessage extends AbstractMessage {

    private static final long serialVersionUID = 1L;

    private final String communicatorID;
    private final Message messageToSend;

    public NetworkMessageTransferMessage(String source, String communicatorID, Message messageToSend) {
        super(source, Message.MANAGER_NETWORK, "messageTransfer");
        this.communicatorID = communicatorID;
        this.messageToSend = messageToSend;
    }

    public String getCommunicatorID() {
        return communicatorID;
    }

    public Message getMessageToSend() {
        return messageToSend;
    }
}
