/*
 * Sends an administrator's message to connected clients when the connection list arrives through
 * the NetworkAdapter callback. Each listed connection gets the message through
 * ServerManager.sendUserMessage, filtered by username when recipients is non-empty.
 */
package server.util;

import java.util.List;

import network.NetworkAdapter;
import network.net.CommunicatorInfo;

import server.ServerManager;

public class SendUserMessageUtil extends NetworkAdapter {

    private List<String> recipients;
    private ServerManager serverManager;
    private String message;
    private String adminUsername;

    public SendUserMessageUtil(ServerManager serverManager, String message,
            String adminUsername, List<String> recipients) {
        if (serverManager == null) {
            throw new IllegalArgumentException("ServerManager can't be null");
        }

        if (message == null) {
            throw new IllegalArgumentException("Message can't be null");
        }

        if (adminUsername == null) {
            throw new IllegalArgumentException("Admin username can't be null");
        }

        this.serverManager = serverManager;
        this.message = message;
        this.adminUsername = adminUsername;
        // recipients may be null, which, like an empty list, means every connection gets the
        // message.
        this.recipients = recipients;
    }

    @Override
    public void netConnectionsList(List<CommunicatorInfo> commInfoList) {
        // One timestamp is used for the whole batch, so all recipients see the same send time.
        long timestamp = System.currentTimeMillis();

        for (CommunicatorInfo commInfo : commInfoList) {
            if ((recipients == null) || recipients.isEmpty()) {
                serverManager.sendUserMessage(commInfo.getId(), message,
                        adminUsername, timestamp);
            } else if (recipients.contains(commInfo.getUsername())) {
                serverManager.sendUserMessage(commInfo.getId(), message,
                        adminUsername, timestamp);
            }
        }
    }
}
