/*
 * Swing front end of the window terminal. It implements the TerminalInterface callbacks by posting
 * each update to the event thread. The current connection is communicatorID. It is set when a
 * Connected status reaches connectionListener, cleared on Not Connected for that connection, and
 * checked by every request, so nothing is sent while disconnected. While connected, a five-second
 * timer asks for memory and thread figures. The connections and workflows tabs ask for their lists
 * when selected, after connecting, and one second after a break or stop. The last frame built is
 * kept statically so GUITerminal can read the connection ID.
 */
package server.terminal.gui;

import entity.ram.SessionRAM;

import execution.userManagement.UserUsageItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

import network.ConnectionInfo;
import network.NetworkAdapter;
import network.NetworkListener;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;

import org.jfree.chart.ChartPanel;

import pipeline.Constants;
import pipeline.Preferences;
import pipeline.Userdata;

import server.terminal.ServerMemoryUsage;
import server.terminal.TerminalInterface;

import ui.gui.ComponentFactory;
import ui.gui.dialogs.UserMessageDialog;

/**
 * The server terminal's window. It connects to one server as an administrator and shows the
 * server's memory and threads (asked for every few seconds), its connections and its active
 * workflows. From here an administrator runs the garbage collection, breaks connections, stops
 * workflows and sends messages to users.
 */
public class ServerUtilFrame extends JFrame implements TerminalInterface {

    private static final long serialVersionUID = 1L;
    /**
     * Period of the memory and thread poll in milliseconds, and so the usual spacing of chart
     * points.
     */
    private static final int REFRESH_INTERVAL_MS = 5000;
    /**
     * A double, so a byte count divided by it keeps the fraction until the int cast truncates it.
     */
    private static final double MEGABYTE = 1024 * 1024;
    /**
     * Labels each chart point with the local time its reply was handled.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The last frame constructed; GUITerminal reads the connection ID through it.
     */
    private static ServerUtilFrame serverUtilFrame;

    private final GUITerminal terminal;
    /**
     * Null while not connected; every request method checks it before sending.
     */
    private volatile String communicatorID;
    /**
     * host:port of the connected server, used in status texts and in user message dialogs.
     */
    private String serverAddress;

    private JLabel statusLabel;
    private JButton connectButton, disconnectButton;
    private JTabbedPane tabbedPane;

    private MemoryChart memoryChart;
    private JCheckBox[] seriesCheckboxes;
    private JLabel memoryLabel, threadLabel;
    private JButton gcButton, refreshMemoryButton;

    private DefaultTableModel connectionsModel;
    private JTable connectionsTable;
    private JButton refreshConnectionsButton, breakConnectionButton, messageUsersButton;

    private DefaultTableModel sessionsModel;
    private JTable sessionsTable;
    private JButton refreshSessionsButton, stopWorkflowButton;

    private JPanel memoryPanel, connectionsPanel, sessionsPanel;
    private Timer refreshTimer;
    /**
     * Set by rememberPasswordOnLogin and settled by connectionStatusChanged: saved on Connected,
     * cleared on any status other than Not Connected.
     */
    private ConnectionInfo passwordToRemember;

    /**
     * Receives the outcome of this window's connect and disconnect requests.
     */
    private final NetworkListener connectionListener = new NetworkAdapter() {
        @Override
        public void netConnectionStatus(final ConnectionStatus cs) {
            // The status arrives from the network side; handling moves to the event thread because
            // it changes widgets.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    connectionStatusChanged(cs);
                }
            });
        }
    };

    public ServerUtilFrame(GUITerminal terminal) {
        super("Server Terminal");
        this.terminal = terminal;
        // Replaces any earlier frame as the one GUITerminal finds.
        serverUtilFrame = this;
        initComponents();
        initLayout();
        initListeners();
        // Starts disconnected: every action button except Connect is disabled and the poll timer
        // is stopped.
        setConnectedControls(false);
        // Inside the GUI client, closing only disposes the window so that client's process keeps
        // running; the stand-alone terminal exits.
        setDefaultCloseOperation(isFromGUIClient() ? JFrame.DISPOSE_ON_CLOSE : JFrame.EXIT_ON_CLOSE);
        setSize(900, 650);
        setLocationRelativeTo(null);
    }

    public static ServerUtilFrame getServerUtilFrame() {
        return serverUtilFrame;
    }

    /**
     * True when the window belongs to the GUI client's process rather than to the stand-alone
     * terminal.
     */
    public boolean isFromGUIClient() {
        return Constants.isGUI();
    }

    public String getStatusText() {
        return statusLabel.getText();
    }

    public void setStatusText(String text) {
        statusLabel.setText(text);
    }

    /**
     * The password of ci, typed at the prompt, is saved in the user data when the next login
     * succeeds, and forgotten when it fails.
     */
    public void rememberPasswordOnLogin(ConnectionInfo ci) {
        passwordToRemember = ci;
    }

    public String getCommunicatorID() {
        return communicatorID;
    }

    private void initComponents() {
        statusLabel = ComponentFactory.label("Not connected");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        connectButton = ComponentFactory.button("Connect...");
        disconnectButton = ComponentFactory.button("Disconnect");

        // memory and threads
        memoryChart = new MemoryChart();
        // the chart's series order: initial, used, committed, max
        String[] series = {"Initial", "Used", "Committed", "Maximum"};
        seriesCheckboxes = new JCheckBox[series.length];
        for (int i = 0; i < series.length; i++) {
            seriesCheckboxes[i] = ComponentFactory.checkbox(series[i]);
            // Every series starts checked; the item listeners are added later in initListeners, so
            // this fires nothing.
            seriesCheckboxes[i].setSelected(true);
        }
        memoryLabel = ComponentFactory.label(" ");
        threadLabel = ComponentFactory.label(" ");
        gcButton = ComponentFactory.button("Run Garbage Collection");
        refreshMemoryButton = ComponentFactory.button("Refresh");

        // connections
        connectionsModel = new ReadOnlyTableModel(new Object[]{"ID", "Username", "DNS Name", "IP", "Port"});
        connectionsTable = new JTable(connectionsModel);
        connectionsTable.getTableHeader().setReorderingAllowed(false);
        refreshConnectionsButton = ComponentFactory.button("Refresh");
        breakConnectionButton = ComponentFactory.button("Break Connection");
        messageUsersButton = ComponentFactory.button("Message Users...");

        // active workflows
        sessionsModel = new ReadOnlyTableModel(new Object[]{"ID", "Username", "File Name", "Start Time"});
        sessionsTable = new JTable(sessionsModel);
        sessionsTable.getTableHeader().setReorderingAllowed(false);
        refreshSessionsButton = ComponentFactory.button("Refresh");
        stopWorkflowButton = ComponentFactory.button("Stop Workflow");

        // Created stopped; setConnectedControls starts it on connect and stops it on disconnect.
        refreshTimer = new Timer(REFRESH_INTERVAL_MS, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                requestMemoryAndThreads();
            }
        });
    }

    private void initLayout() {
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(connectButton);
        top.add(disconnectButton);

        memoryPanel = new JPanel(new BorderLayout());
        // JFreeChart's ChartPanel draws the chart MemoryChart holds.
        memoryPanel.add(new ChartPanel(memoryChart.getChart()), BorderLayout.CENTER);
        // A single column of rows: series boxes, memory line, thread line, buttons.
        JPanel memorySouth = new JPanel(new GridLayout(0, 1));
        JPanel seriesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        seriesPanel.add(ComponentFactory.label("Show:"));
        for (JCheckBox cb : seriesCheckboxes) {
            seriesPanel.add(cb);
        }
        memorySouth.add(seriesPanel);
        memorySouth.add(wrap(memoryLabel));
        memorySouth.add(wrap(threadLabel));
        memorySouth.add(buttons(refreshMemoryButton, gcButton));
        memoryPanel.add(memorySouth, BorderLayout.SOUTH);

        connectionsPanel = new JPanel(new BorderLayout());
        connectionsPanel.add(new JScrollPane(connectionsTable), BorderLayout.CENTER);
        connectionsPanel.add(buttons(refreshConnectionsButton, breakConnectionButton, messageUsersButton),
                BorderLayout.SOUTH);

        sessionsPanel = new JPanel(new BorderLayout());
        sessionsPanel.add(new JScrollPane(sessionsTable), BorderLayout.CENTER);
        sessionsPanel.add(buttons(refreshSessionsButton, stopWorkflowButton), BorderLayout.SOUTH);

        tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Memory & Threads", memoryPanel);
        tabbedPane.addTab("Connections", connectionsPanel);
        tabbedPane.addTab("Active Workflows", sessionsPanel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(tabbedPane, BorderLayout.CENTER);
        getContentPane().add(statusLabel, BorderLayout.SOUTH);
    }

    /**
     * A left-aligned row holding one label.
     */
    private static JPanel wrap(JLabel label) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.add(label);
        return p;
    }

    /**
     * A right-aligned row of the given buttons, in argument order.
     */
    private static JPanel buttons(JButton... buttons) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton b : buttons) {
            p.add(b);
        }
        return p;
    }

    private void initListeners() {
        connectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ConnectionInfoDialog.createDialog(ServerUtilFrame.this);
            }
        });
        disconnectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (communicatorID != null) {
                    // The result comes back through connectionListener as Not Connected, which
                    // clears communicatorID.
                    terminal.disconnectFrom(communicatorID, connectionListener);
                }
            }
        });
        for (int i = 0; i < seriesCheckboxes.length; i++) {
            final int index = i;
            seriesCheckboxes[i].addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // index follows the chart's series order: 0 initial, 1 used, 2 committed, 3
                    // max.
                    memoryChart.setGraphVisible(index, e.getStateChange() == ItemEvent.SELECTED);
                }
            });
        }
        refreshMemoryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                requestMemoryAndThreads();
            }
        });
        gcButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (communicatorID != null) {
                    terminal.gc(communicatorID);
                    // Only the request is reported; its effect shows in the memory figures at the
                    // next poll.
                    setStatusText("Garbage collection requested on " + serverAddress);
                }
            }
        });
        refreshConnectionsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                requestConnections();
            }
        });
        breakConnectionButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                breakConnectionAction();
            }
        });
        messageUsersButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                messageUsersAction();
            }
        });
        refreshSessionsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                requestSessions();
            }
        });
        stopWorkflowButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopWorkflowAction();
            }
        });
        // a tab's list is asked for again each time the tab is shown
        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (tabbedPane.getSelectedComponent() == connectionsPanel) {
                    requestConnections();
                } else if (tabbedPane.getSelectedComponent() == sessionsPanel) {
                    requestSessions();
                }
            }
        });
    }

    /**
     * Connects to the server of ci (address "host" or "host:port"), after leaving the server this
     * window is connected to.
     */
    public void makeConnection(ConnectionInfo ci) {
        // Example: " srv:8080 " trims to srv:8080, the last colon is at index 3, so the port is
        // 8080 and the host is srv. A bare "srv" keeps the default port. "srv:abc" only sets an
        // error status and changes nothing else.
        String host = ci.address.trim();
        int port = Preferences.DEFAULT_SERVER_PORT;
        int colon = host.lastIndexOf(':');
        if (colon != -1) {
            try {
                port = Integer.parseInt(host.substring(colon + 1).trim());
            } catch (NumberFormatException ex) {
                setStatusText(ci.address + " is not a valid address");
                return;
            }
            host = host.substring(0, colon).trim();
        }
        // The old connection is left only once the address has parsed, so a bad address keeps it.
        if (communicatorID != null) {
            terminal.disconnectFrom(communicatorID, connectionListener);
        }
        setStatusText("Connecting to " + ci.address + "...");
        terminal.connectTo(host, port, ci.username, ci.password, connectionListener);
    }

    private void connectionStatusChanged(ConnectionStatus cs) {
        String status = cs.getCurrentStatus();
        String address = cs.getAddress() + ":" + cs.getPort();
        setStatusText(cs.getUsername() + "@" + address + " -> " + status);
        // The pending password is saved only when a login succeeds.
        if (passwordToRemember != null && "Connected".equals(status)) {
            Userdata.getUserdata().rememberConnectionPassword(passwordToRemember);
        }
        if (!"Not Connected".equals(status)) {
            // the end of the previous connection does not decide
            passwordToRemember = null;
        }
        // Polls at once instead of waiting for the first timer tick, and loads the list of
        // whichever tab is showing.
        if ("Connected".equals(status)) {
            communicatorID = cs.getCommunicatorID();
            serverAddress = address;
            setTitle("Server Terminal - " + address);
            requestMemoryAndThreads();
            if (tabbedPane.getSelectedComponent() == connectionsPanel) {
                requestConnections();
            } else if (tabbedPane.getSelectedComponent() == sessionsPanel) {
                requestSessions();
            }
        } else if ("Not Connected".equals(status)) {
            // A Not Connected for a different connection, such as the one makeConnection just
            // left, keeps the current state; one with no ID clears it.
            if (cs.getCommunicatorID() == null || cs.getCommunicatorID().equals(communicatorID)) {
                communicatorID = null;
                setTitle("Server Terminal");
                connectionsModel.setRowCount(0);
                sessionsModel.setRowCount(0);
            }
        }
    }

    /**
     * Runs on the event thread through setConnected; the Swing timer's ticks also run there.
     */
    private void setConnectedControls(boolean connected) {
        disconnectButton.setEnabled(connected);
        gcButton.setEnabled(connected);
        refreshMemoryButton.setEnabled(connected);
        refreshConnectionsButton.setEnabled(connected);
        breakConnectionButton.setEnabled(connected);
        messageUsersButton.setEnabled(connected);
        refreshSessionsButton.setEnabled(connected);
        stopWorkflowButton.setEnabled(connected);
        if (connected) {
            refreshTimer.start();
        } else {
            refreshTimer.stop();
        }
    }

    private void requestMemoryAndThreads() {
        if (communicatorID != null) {
            terminal.getMemoryFootprint(communicatorID);
            terminal.getThreadUsage(communicatorID);
        }
    }

    private void requestConnections() {
        if (communicatorID != null) {
            terminal.getConnectionList(communicatorID);
        }
    }

    private void requestSessions() {
        if (communicatorID != null) {
            terminal.getActiveSessions(communicatorID);
        }
    }

    /**
     * Asks again for a list a moment after a change was requested, so that the change shows.
     */
    private void refreshLater(final Runnable request) {
        // A one-shot Swing timer, so request runs once on the event thread about a second later.
        Timer t = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                request.run();
            }
        });
        t.setRepeats(false);
        t.start();
    }

    private void breakConnectionAction() {
        int row = connectionsTable.getSelectedRow();
        if (communicatorID == null || row == -1) {
            return;
        }
        // The selected view row is used directly as the model row; the table has no sorter, so the
        // two match. Column 0 is the connection ID and column 1 the username.
        String id = (String) connectionsModel.getValueAt(row, 0);
        String user = (String) connectionsModel.getValueAt(row, 1);
        if (JOptionPane.showConfirmDialog(this, "Break the connection " + id + " of " + user + "?",
                "Break Connection", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        // communicatorID addresses this terminal's own server connection; id is the connection to
        // break.
        terminal.breakConnection(communicatorID, id);
        refreshLater(new Runnable() {
            @Override
            public void run() {
                requestConnections();
            }
        });
    }

    private void stopWorkflowAction() {
        int row = sessionsTable.getSelectedRow();
        if (communicatorID == null || row == -1) {
            return;
        }
        String id = (String) sessionsModel.getValueAt(row, 0);
        if (JOptionPane.showConfirmDialog(this, "Stop the workflow " + id + "?", "Stop Workflow",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        terminal.stopWorkflow(communicatorID, id);
        refreshLater(new Runnable() {
            @Override
            public void run() {
                requestSessions();
            }
        });
    }

    /**
     * Sends a message to the users of the selected connections, or to all connected users when
     * none is selected.
     */
    private void messageUsersAction() {
        if (communicatorID == null) {
            return;
        }
        List<String> recipients = new ArrayList<String>();
        // Usernames of all selected rows, with duplicates dropped in first-seen order and nulls
        // skipped; an empty list means everyone.
        for (int row : connectionsTable.getSelectedRows()) {
            String user = (String) connectionsModel.getValueAt(row, 1);
            if (user != null && !recipients.contains(user)) {
                recipients.add(user);
            }
        }
        final JTextArea textArea = ComponentFactory.textarea(8, 40);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(ComponentFactory.label("To: " + (recipients.isEmpty() ? "all connected users"
                : String.join(", ", recipients))), BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(420, 160));
        panel.add(scrollPane, BorderLayout.CENTER);
        JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        // The option pane's dialog is modal, so setVisible below blocks until a button is pressed
        // or the dialog is closed.
        JDialog dialog = optionPane.createDialog(this, "Message Users");
        // the option pane gives the focus to its button; the text comes first
        dialog.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                textArea.requestFocusInWindow();
            }
        });
        dialog.setVisible(true);
        dialog.dispose();
        // getValue is an Integer for a pressed button, and otherwise null or the uninitialized
        // marker, so only OK goes on.
        if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(optionPane.getValue())) {
            return;
        }
        String text = textArea.getText();
        // Whitespace-only text counts as empty; other text is sent untrimmed.
        if (text.trim().length() == 0) {
            JOptionPane.showMessageDialog(this, "Can't send an empty message", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        terminal.sendUserMessage(text, recipients);
        setStatusText("Message sent to " + (recipients.isEmpty() ? "all connected users" : String.join(", ", recipients)));
    }

    /**
     * Shows a user's message to the administrator; a reply goes back through GUITerminal.
     */
    void showUserMessage(final String from, final String text, final String commID) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // serverAddress is read when the dialog opens, on the event thread.
                UserMessageDialog.showDialog(ServerUtilFrame.this, from, serverAddress, text, commID);
            }
        });
    }

    @Override
    public void setConnected(final boolean connected) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setConnectedControls(connected);
            }
        });
    }

    @Override
    public void displayMemoryFootprint(final ServerMemoryUsage smu) {
        // Converted before posting. Example: 157286400 used bytes / 1048576 = 150 MB. A max of -1
        // gives a tiny negative fraction that the cast turns into 0.
        final MemoryData md = new MemoryData((int) (smu.init / MEGABYTE), (int) (smu.used / MEGABYTE),
                (int) (smu.committed / MEGABYTE), (int) (smu.max / MEGABYTE), timeFormat.format(new Date()));
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                memoryChart.append(md);
                // The percentages use the raw byte counts, not the truncated megabytes.
                memoryLabel.setText("Used " + md.getUsed() + " MB (" + percent(smu.used, smu.committed)
                        + "% of committed, " + percent(smu.used, smu.max) + "% of max); committed "
                        + md.getCommitted() + " MB; max " + md.getMax() + " MB; initial " + md.getInit() + " MB");
            }
        });
    }

    private static long percent(long part, long whole) {
        // A whole percentage rounded down; a zero or negative whole gives 0 instead of dividing by
        // zero. Example: 150 MB used of 600 MB committed gives 25.
        return whole <= 0 ? 0 : part * 100 / whole;
    }

    @Override
    public void displayThreadUsage(final Integer threadCount, final Integer threadPeak) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                threadLabel.setText("Threads: " + threadCount + " (peak " + threadPeak + ")");
            }
        });
    }

    @Override
    public void displayConnectionList(final List<CommunicatorInfo> connections) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Each reply replaces the whole list.
                connectionsModel.setRowCount(0);
                for (CommunicatorInfo ci : connections) {
                    connectionsModel.addRow(new Object[]{ci.getId(), ci.getUsername(), ci.getRemoteName(),
                            ci.getRemoteIP(), ci.getRemotePort()});
                }
            }
        });
    }

    @Override
    public void displaySessions(final List<SessionRAM> sessions) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                sessionsModel.setRowCount(0);
                for (SessionRAM session : sessions) {
                    sessionsModel.addRow(new Object[]{session.getId(), session.getUsername(), session.getFilename(),
                            dateFormat.format(new Date(session.getTime_started()))});
                }
            }
        });
    }

    /**
     * This window shows neither preferences, job reports, user usage, logs nor workflow XML; those
     * replies are dropped here.
     */
    @Override
    public void displayServerPreferences(Map<String, String> prefs, String token) {
    }

    @Override
    public void displayJobReport(List<String> pluginJobs, List<String> gridManagerJobs, Set<String> dbJobs) {
    }

    @Override
    public void displayUserUsage(List<UserUsageItem> uuil) {
    }

    @Override
    public void displayServerLogs(List<String> logs) {
    }

    @Override
    public void displayRefusal(final String request) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setStatusText("The server refused " + request + ": you are not a server administrator");
            }
        });
    }

    @Override
    public void getWorkflowXMLCallback(String sessionToken, String xml, String fileName) {
    }

    /**
     * Model of the connections and workflows tables. No cell is editable; rows come only from
     * server replies.
     */
    private static class ReadOnlyTableModel extends DefaultTableModel {

        private static final long serialVersionUID = 1L;

        ReadOnlyTableModel(Object[] columns) {
            super(columns, 0);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }
}
