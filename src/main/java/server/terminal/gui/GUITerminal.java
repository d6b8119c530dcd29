/*
 * Window-based terminal manager. When the base class starts, it builds the ServerUtilFrame and
 * returns it as the front end. It adds sending administrator messages to users, and it extends
 * reply handling to show users' messages to the administrator. The frame supplies the current
 * connection ID, and this manager builds and sends the messages. The instance is kept statically
 * for lookup.
 */
package server.terminal.gui;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import messaging.CommandTypes;
import messaging.Message;
import messaging.MessageKeys;

import network.NetworkSourceStruct;

import server.terminal.ServerTerminalManager;
import server.terminal.TerminalInterface;

/**
 * The manager of the server terminal's window. ServerTerminalManager talks to the server; the
 * replies are shown in the ServerUtilFrame, which this manager makes when it starts.
 */
public class GUITerminal extends ServerTerminalManager {

    /**
     * Set by the constructor, so a later instance replaces an earlier one.
     */
    private static GUITerminal guiTerminal;

    public GUITerminal() {
        guiTerminal = this;
    }

    public static GUITerminal getGUITerminal() {
        return guiTerminal;
    }

    /**
     * Builds the window on the event thread, shows it and opens the connect dialog.
     */
    @Override
    protected TerminalInterface getTerminalInterface() {
        // A one-element array lets the Runnable hand the frame back to the calling thread.
        final ServerUtilFrame[] frame = new ServerUtilFrame[1];
        try {
            // invokeAndWait blocks until the frame is built; it throws if called on the event
            // thread itself. After either exception caught below, null is returned.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    frame[0] = new ServerUtilFrame(GUITerminal.this);
                    frame[0].setVisible(true);
                    // The connect dialog opens right away, so a new terminal starts by asking for
                    // a server.
                    ConnectionInfoDialog.createDialog(frame[0]);
                }
            });
        } catch (InterruptedException ex) {
            logger.log(Level.SEVERE, "Unable to open the server terminal window", ex);
        } catch (InvocationTargetException ex) {
            logger.log(Level.SEVERE, "Unable to open the server terminal window", ex);
        }
        return frame[0];
    }

    /**
     * Sends an administrator message to the connected users named in recipients, or to every
     * connected user when the list is empty.
     */
    public void sendUserMessage(String msg, List<String> recipients) {
        String communicatorID = ServerUtilFrame.getServerUtilFrame().getCommunicatorID();
        // Nothing is sent while the window has no connection.
        if (communicatorID == null) {
            return;
        }
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.SerializableObject, msg);
        // The list is copied into an ArrayList, which is serializable, because the whole
        // attachment is sent as a Serializable.
        attachment.put(MessageKeys.Username, new ArrayList<String>(recipients));
        // HashMap is serializable, so the cast holds and the Serializable overload of
        // createMessage is used.
        broadcastMessage(communicatorID,
                createMessage(Message.MANAGER_SERVER, CommandTypes.SERVER_MESSAGE_USERS, (Serializable) attachment));
    }

    /**
     * A user's message to this administrator comes as the same message the server sends to
     * the users' clients.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void executeMessage(Message m) {
        // Base handling runs first, so statuses and replies behave as in every terminal; the
        // user-message case is added on top.
        super.executeMessage(m);
        if (CommandTypes.UI_MESSAGE_USER.equals(m.getMessage()) && m.getObject() instanceof Map) {
            Map<MessageKeys, Object> attachment = (Map<MessageKeys, Object>) m.getObject();
            String from = (String) attachment.get(MessageKeys.Username);
            String text = (String) attachment.get(MessageKeys.SerializableObject);
            // The sender's communicator ID is taken from the message's origin so the dialog can
            // address a reply to that user's connection.
            String communicatorID = new NetworkSourceStruct(m.getFrom()).communicatorID;
            ((ServerUtilFrame) terminalInterface).showUserMessage(from, text, communicatorID);
        }
    }
}
