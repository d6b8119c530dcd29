/*
 * Shows a message received from another user and lets the user reply to it. showDialog creates a
 * new modal instance for each message, stores the sender, server address, communicator ID and
 * text, sets the title and shows the dialog. Reply reveals a reply area and a Send button and
 * moves Close below the reply area. Send rejects blank text and sends the reply to the original
 * sender, through GUIManager when the owner is a PipelineFrame and through GUITerminal otherwise,
 * and then hides the dialog.
 */
package ui.gui.dialogs;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import server.terminal.gui.GUITerminal;

import ui.gui.ComponentFactory;
import ui.gui.GUIManager;
import ui.gui.PipelineFrame;

public class UserMessageDialog extends JDialog 
{
	/**
	 * Holds the instance most recently created by showDialog; each call replaces it.
	 */
	private static UserMessageDialog dialog;
	
	static final long serialVersionUID = 1L;

	private final String west = "West";
	private final String east = "East";
	private final String north = "North";
	private final String south = "South";
	private final int panelMargin = 20;
	private final int dist = 5;
	private final int vDist = 8;
	
	private JScrollPane textAreaScrollPane;
	private JScrollPane replyAreaScrollPane;
	private JTextArea textArea;
	private JTextArea replyArea;
	private JButton closeButton;
	private JButton replyButton;
	private JButton sendButton;
	
	private String replyTo;
	private String serverAddress;
	private String message;
	
	private JPanel panel;
	private SpringLayout layout;
	
	private String commID;
	private JFrame owner;
	
	public UserMessageDialog(JFrame owner) {
		super(owner, true);
	
		this.owner = owner;
		
		// The dialog opens at 530 by 450; replying enlarges it to 530 by 500 to make room for the
		// reply area.
		setSize(530, 450);
		
		initComponents();
		initLayout();
		initListeners();
		
		setLocationRelativeTo(owner);
	}
	
	private void initComponents() {
        textArea = ComponentFactory.textarea();
        textArea.setColumns(40);
        textArea.setEditable(false);
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        
        textAreaScrollPane = new JScrollPane(textArea);
        textAreaScrollPane.setPreferredSize(new Dimension(300, 350));
        
        // Reply text area
        replyArea = ComponentFactory.textarea();
        replyArea.setColumns(40);
        replyArea.setWrapStyleWord(true);
        replyArea.setLineWrap(true);
        
        replyAreaScrollPane = new JScrollPane(replyArea);
        replyAreaScrollPane.setPreferredSize(new Dimension(300, 50));
        // The reply area and the Send button stay hidden until Reply is pressed.
        replyAreaScrollPane.setVisible(false);
        
        closeButton = ComponentFactory.button("Close");
        replyButton = ComponentFactory.button("Reply");
        sendButton = ComponentFactory.button("Send");
        sendButton.setVisible(false);
	}
	
	private void initLayout() {
		layout = new SpringLayout();
		panel = new JPanel();
		panel.setLayout(layout);
		getContentPane().add(panel);
		
		panel.add(textAreaScrollPane);	
		// Both scroll panes stretch with the panel, keeping a 20-pixel margin on each side.
		layout.getConstraints(textAreaScrollPane).setConstraint(east, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, panel)));
		layout.putConstraint(north, textAreaScrollPane, panelMargin, north, panel);
		layout.putConstraint(west, textAreaScrollPane, panelMargin, west, panel);
		
		panel.add(replyAreaScrollPane);
		layout.getConstraints(replyAreaScrollPane).setConstraint(east, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, panel)));
		// The reply area sits directly under the message, on the same row as the Reply and Close
		// buttons; it becomes visible only after Reply hides its own button and moves Close.
		layout.putConstraint(north, replyAreaScrollPane, vDist, south, textAreaScrollPane);
		layout.putConstraint(west, replyAreaScrollPane, panelMargin, west, panel);
		
		panel.add(replyButton);		
		layout.putConstraint(north, replyButton, vDist, south, textAreaScrollPane);
		layout.putConstraint(west, replyButton, 0, west, textAreaScrollPane);
		
		
		panel.add(closeButton);
		layout.putConstraint(north, closeButton, vDist, south, textAreaScrollPane);
		// Close is right-aligned through the Send button, whose right edge follows the reply area,
		// so Close sits at the right edge even while Send is hidden.
		layout.putConstraint(east, closeButton, 0, east, sendButton);

		panel.add(sendButton);
		layout.putConstraint(north, sendButton, vDist, south, replyAreaScrollPane);
		layout.putConstraint(east, sendButton, 0, east, replyAreaScrollPane);
		
		panel.validate();
	}
	
	private void initListeners() {
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                closeButtonAction();
            }
        });
        
        sendButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendButtonAction();
            }
        });
        
        replyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                replyButtonAction();
            }
        });
	}
	
	private void closeButtonAction() {
		// Closing only hides the dialog; it does not dispose it.
		setVisible(false);
	}
	
	private void replyButtonAction() {
		setSize(530, 500);
		replyAreaScrollPane.setVisible(true);
	
		// Clears Close's old north and east constraints so that the new north and west ones alone
		// place it at the left under the reply area; if they stayed, the old east edge would
		// combine with the new west edge.
		layout.removeLayoutComponent(closeButton);
		layout.putConstraint(north, closeButton, vDist, south, replyAreaScrollPane);
		layout.putConstraint(west, closeButton, 0, west, replyAreaScrollPane);
	
		sendButton.setVisible(true);
		replyButton.setVisible(false);
	}
	
	/**
	 * A reply that is empty or only whitespace is refused with an error. When no sender is set,
	 * nothing is sent and the dialog stays open.
	 */
	private void sendButtonAction() {
		String msg = replyArea.getText();
		if ((msg.trim()).length() == 0) {
			JOptionPane.showMessageDialog(this, "Can't send an empty message. Please enter the message first", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		if (replyTo != null) {
			List<String> recipients = new ArrayList<String>();
			recipients.add(replyTo);
			// Replies from the main frame go through GUIManager and carry the communicator ID; any
			// other owner uses the terminal, which takes no ID.
			if (owner instanceof PipelineFrame)
				GUIManager.getGUIManager().sendUserMessage(msg, commID, recipients);
			else GUITerminal.getGUITerminal().sendUserMessage(msg, recipients);
			
			JOptionPane.showMessageDialog(this, "Your reply message was sent.\nHowever please note that if the user is offline, the message will not be delivered.", "Message sent", JOptionPane.INFORMATION_MESSAGE, new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")));
			setVisible(false);
		}
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
	
	public void setServerAddress(String sa) {
		this.serverAddress = sa;
	}
	
	public void setMessage(String msg) {
		this.message = msg;
		
		textArea.setText(msg);
		// Moving the caret to the start keeps the view at the top of a long message.
		textArea.setCaretPosition(0);
	}
	
	public void setCommunicatorID(String commId) {
		this.commID = commId;
	}
	
	/**
	 * All setters run before setVisible, because the modal dialog blocks this call until it is
	 * hidden. The title names the sender and, in parentheses, the server address.
	 */
	public static void showDialog(JFrame owner, String replyTo, String serverAddress, String message, String commID) {
		dialog = new UserMessageDialog(owner);
		dialog.setServerAddress(serverAddress);
		dialog.setCommunicatorID(commID);
		dialog.setMessage(message);
		dialog.setReplyTo(replyTo);
		dialog.setTitle("Message from " + replyTo + " (" + serverAddress + ")");
		dialog.setVisible(true);
	}
}
