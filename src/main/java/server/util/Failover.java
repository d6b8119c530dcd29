/*
 * Decides whether this server should act as master by repeatedly pinging a peer at the configured
 * hostname and port through the shared ConnectionManager. When it should take over, it claims that
 * address as an IP alias. Failover is a lazily created singleton registered as a NetworkListener.
 * isMasterServerAlive sends a ping and then waits on a one-permit semaphore, which
 * netConnectionStatus releases when the status reply arrives. startFailoverMonitor loops on these
 * checks until takeover, then runs IPAlias and emails the configured recipients about the outcome.
 */
package server.util;

import data.PreferencesConstants;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import logging.EmailHandler;

import network.ConnectionManager;
import network.NetworkListener;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Preferences;

public class Failover implements NetworkListener {
    private String peerAddress;
    private int peerPort;
    private ConnectionManager cm;
    /**
     * volatile so that the double-checked locking in getFailover publishes a fully built instance.
     */
    private static volatile Failover failover;
    /**
     * netConnectionStatus writes this before releasing the permit, and isMasterServerAlive reads
     * it after acquiring the permit again.
     */
    private boolean peerIsAlive;
    /**
     * One fair permit works both as a lock against overlapping checks and as the signal that a
     * status reply arrived.
     */
    private Semaphore semaphore = new Semaphore(1, true);

    private Failover() {
        // Registers before any ping is sent, so ping replies reach netConnectionStatus.
        cm = ConnectionManager.getConnectionManager();
        cm.addNetworkListener(this);

        peerAddress = Preferences.getPreferences().getPref(
                PreferencesConstants.KEY_Hostname);
        // A missing or non-numeric port preference makes Integer.valueOf throw, so getFailover
        // throws too.
        peerPort = Integer.valueOf(Preferences.getPreferences().getPref(
                PreferencesConstants.KEY_ServerPort));
    }

    public static Failover getFailover() {
        if (failover == null) {
            synchronized (Failover.class) {
                if (failover == null) {
                    failover = new Failover();
                }
            }
        }

        return failover;
    }

    public boolean isMasterServerAlive() {
        // Defaults to alive, so an exception while pinging or waiting is read as the peer still
        // running.
        boolean isAlive = true;

        try {
            // The first acquire takes the free permit. The second one below succeeds only after
            // netConnectionStatus releases it, so each check waits for a status reply.
            semaphore.acquire();

            cm.pingConnection(peerAddress, peerPort);

            // blocks until netConnectionStatus releases the permit
            semaphore.acquire();

            isAlive = peerIsAlive;

            // Gives the permit back so the next check can start.
            semaphore.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isAlive;
    }

    public static void startFailoverMonitor() {
        // The interval preference is in seconds; for example, 30 becomes 30000 ms for
        // Thread.sleep.
        int sleepTime = 0;
        int max_retries = 0;

        try {
            sleepTime = Integer.parseInt(Preferences.getPreferences().getPref(
                    PreferencesConstants.KEY_FailoverCheckIntervalSec)) * 1000;
            max_retries = Integer.parseInt(Preferences.getPreferences().getPref(
                    PreferencesConstants.KEY_FailoverRetries));
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(
                    "Invalid preferences found for failover monitor. Exiting Pipeline.");
            System.exit(1);
        }

        // Starts as master. The first check either finds a live peer and switches to slave, or
        // finds none and leaves the loop at once to take over.
        boolean currentIsMaster = true;
        // Counts the checks left before takeover while in slave mode; it resets to max_retries
        // whenever the peer answers.
        int retryCount = max_retries;

        System.out.println("Server launched. Failover mode is enabled.");
        System.out.print("\tChecking for master server...");

        while (true) {
            try {
                // check if server is alive..
                if (getFailover().isMasterServerAlive()) {
                    if (currentIsMaster) {
                        // The other server is alive, so this server
                        // acts as the slave.
                        System.out.println(
                                "DONE\n\tFound master server. Switching to slave mode (will be idle until master server crashes)");
                    }

                    currentIsMaster = false;
                    retryCount = max_retries;
                } else {
                    if (currentIsMaster) {
                        System.out.println("DONE\n\tSwitching to Master mode.");
                        break;
                    }

                    // Example: with 3 retries, the third failed check in a row brings retryCount
                    // to 0, and the loop breaks to take over.
                    retryCount--;
                    System.out.println("\t" + "[" +
                            new Date(System.currentTimeMillis()).toString() +
                            "] " + "Server crash detected (Remaining retries: " +
                            retryCount + ").");
                }

                if (retryCount == 0) {
                    break;
                }

                Thread.sleep(sleepTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Both ways out of the loop arrive here, and both claim the hostname's address as an alias
        // on this machine.
        try {
            IPAlias alias = new IPAlias(Preferences.getPreferences().getPref(
                    PreferencesConstants.KEY_Hostname));
            alias.addIPAlias();

            // Mail goes out only for a takeover from slave mode; a server that started as master
            // sends none unless this block throws.
            if (!currentIsMaster) {
                sendEmailNotification(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // An exception here, such as an unresolvable hostname in the IPAlias constructor, is
            // reported by mail as a failed failover.
            sendEmailNotification(false);
        }
    }

    /**
     * Sends a separate SMTP message to each comma-separated recipient, with the subject and body
     * chosen by success. An invalid address or a send error for one recipient is printed, and the
     * remaining recipients are still tried.
     */
    private static void sendEmailNotification(boolean success) {
        // Mail session properties
        Properties props = new Properties();

        // get configured email recipients
        Preferences prefs = Preferences.getPreferences();

        String recipients = prefs.getPref(
                PreferencesConstants.KEY_EmailerRecipients);
        String smtpHost = prefs.getPref(PreferencesConstants.KEY_EmailerSMTPHost);
        String sender = prefs.getPref(PreferencesConstants.KEY_EmailerSender);
        String hostname = prefs.getPref(PreferencesConstants.KEY_Hostname);
        String port = prefs.getPref(PreferencesConstants.KEY_ServerPort);
        // Setup mail server
        props.putAll(EmailHandler.smtpProperties(smtpHost));

        // Get session
        Session session = Session.getInstance(props);

        // recipients is a comma separated list of email addresses.
        // Loop through the array of recipients.
        String[] recipientsStringArray = recipients.split(",");
        // One date is shared by all messages, so the sent date and the body agree.
        Date date = new Date();

        for (String recipient : recipientsStringArray) {
            try {
                // Define message
                Message msg = new MimeMessage(session);

                // Set the From field
                msg.setFrom(new InternetAddress(sender));

                // Set the To field
                InternetAddress toAddress = new InternetAddress(recipient);
                msg.setRecipient(Message.RecipientType.TO, toAddress);

                // Set the subject
                String subject = null;

                if (success) {
                    subject = "Pipeline server failed over successfully";
                } else {
                    subject = "Pipeline server crashed and failed to failover";
                }

                msg.setSubject(subject);
                msg.setSentDate(date);

                // Set the content
                StringBuilder msgTxt = new StringBuilder(
                        "Pipeline server failover ");

                if (success) {
                    msgTxt.append("SUCCESS\n");
                } else {
                    msgTxt.append("FAILURE\n");
                }

                msgTxt.append("\nHost: " + hostname);
                msgTxt.append("\nPort: " + port);
                msgTxt.append("\nDate: " + date);

                msg.setText(msgTxt.toString());

                Transport.send(msg);
            } catch (MessagingException ex) {
                ex.printStackTrace();
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    // NetworkListener Implementation
    @Override
    public void netConnectionStatus(ConnectionStatus status) {
        String currStatus = status.getCurrentStatus();

        // Only these two status strings mean the peer is down; every other status counts as alive.
        if (currStatus.equals("Bad hostname") ||
                currStatus.equals("Server not found")) {
            peerIsAlive = false;
        } else {
            peerIsAlive = true;
        }

        // The release wakes the second acquire in isMasterServerAlive.
        semaphore.release();
    }

    /**
     * The remaining listener callbacks play no part in failover checks.
     */
    @Override
    public void netDirListing(DirListing dirListing) {
    }

    @Override
    public void netTransferProgress(FileTransferProgress transferProgress) {
    }

    @Override
    public void netFoundConnection(String commID, CommunicatorInfo commInfo) {
    }

    @Override
    public void netOpFailed(ProblemReply prob) {
    }

    @Override
    public void netFileCheckResponse(FileCheck fileCheck) {
    }

    @Override
    public void netConnectionsList(List<CommunicatorInfo> connections) {
    }
}
