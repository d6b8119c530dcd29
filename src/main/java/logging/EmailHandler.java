/*
 * Mails SEVERE log records through an SMTP session, sending at most one mail per
 * EMAIL_INTERVAL_MINUTES. The constructor parses the sender and recipient addresses and builds the
 * session from the host string through smtpProperties. Inside the interval, publish appends the
 * formatted record to a buffer instead of mailing it, and that buffer is prepended to the next
 * mail sent. EmailFormatter produces each record's text.
 */
package logging;

import com.sun.mail.smtp.SMTPTransport;

import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailHandler extends Handler {

    private final InternetAddress fromAddress;
    private final InternetAddress[] toAddress;
    private final String smtpHost;
    private final Session session;
    private final String subject = "Pipeline Log Message";
    private Calendar lastSent;
    private Calendar lastSaved;
    private StringBuilder previousContents;
    /**
     * This is public and mutable, so changing it alters the throttle window of every handler from
     * the next publish on.
     */
    public static int EMAIL_INTERVAL_MINUTES = 10;

    public EmailHandler(String sender, String[] recipients, String smtpHost)
            throws EmailHandlerCreationException {

        // All three arguments are required; a null one fails with a plain NullPointerException
        // before any parsing.
        if (sender == null
                || recipients == null
                || smtpHost == null) {
            throw new NullPointerException();
        }

        try {
            fromAddress = new InternetAddress(sender);
        } catch (AddressException ex) {
            Logger.getLogger(EmailHandler.class.getName()).log(Level.CONFIG,
                    "Unable to create from address - " + sender, ex);
            // A parse failure is logged at CONFIG and rethrown as the checked creation exception,
            // with the AddressException as its cause.
            EmailHandlerCreationException ehce = new EmailHandlerCreationException("Parse Error with sender - "
                    + sender);
            ehce.initCause(ex);
            throw ehce;
        }

        try {
            toAddress = new InternetAddress[recipients.length];
            for (int i = 0; i < recipients.length; i++) {
                // Each recipient is trimmed, so a comma-split list such as "x, y" yields entries
                // without the leading space.
                toAddress[i] = new InternetAddress(recipients[i].trim());
            }
        } catch (AddressException ex) {
            Logger.getLogger(EmailHandler.class.getName()).log(Level.CONFIG,
                    "Unable to create to addresses - " + recipients, ex);
            EmailHandlerCreationException ehce = new EmailHandlerCreationException("Parse Error with recipient list - "
                    + recipients);
            ehce.initCause(ex);
            throw ehce;
        }

        setFormatter(new EmailFormatter());
        // publish compares each record against this level itself, so anything below SEVERE is
        // dropped there.
        setLevel(Level.SEVERE);

        this.smtpHost = smtpHost;
        session = Session.getInstance(smtpProperties(smtpHost));

        lastSent = null;
        lastSaved = null;
        previousContents = new StringBuilder();
    }

    /**
     * The mail properties of the SMTP host preference, "host" or "host:port"; without a port the
     * SMTP default applies. The log, failover and moderation mails all use this form.
     */
    public static Properties smtpProperties(String smtpHost) {
        Properties props = new Properties();
        // Example: "host:2525" gives host "host" and port "2525"; ":25", where the colon is at
        // index 0, and any string with two or more colons are passed whole as the host.
        int colon = smtpHost.lastIndexOf(':');
        if (colon > 0 && smtpHost.indexOf(':') == colon) {
            props.put("mail.smtp.host", smtpHost.substring(0, colon));
            props.put("mail.smtp.port", smtpHost.substring(colon + 1));
        } else {
            props.put("mail.smtp.host", smtpHost);
        }
        return props;
    }

    @Override
    public void publish(LogRecord record) {
        if (record.getLevel().intValue() >= getLevel().intValue()) {
            // Example with the 10-minute default: if the last mail went at 10:00, a record at
            // 10:05 gives a cutoff of 9:55 and is buffered, while one at 10:11 gives 10:01, which
            // is after 10:00, so it is mailed.
            Calendar allowedInterval = Calendar.getInstance();
            allowedInterval.add(Calendar.MINUTE, -EMAIL_INTERVAL_MINUTES);

            if (lastSent == null || lastSent.before(allowedInterval)) {
                try {
                    Message msg = new MimeMessage(session);
                    msg.setFrom(fromAddress);
                    msg.setRecipients(Message.RecipientType.TO, toAddress);
                    msg.setSubject(subject + " - Level:" + record.getLevel().getName());
                    msg.setSentDate(new Date());
                    Multipart multipart = new MimeMultipart();
                    MimeBodyPart bp = new MimeBodyPart();

                    String text = getFormatter().format(record);
                    // Buffered records come first, in arrival order, followed by the record that
                    // triggered this mail.
                    text = previousContents + text;
                    bp.setText(text);
                    multipart.addBodyPart(bp);
                    msg.setContent(multipart);

                    SMTPTransport transport = (SMTPTransport) session.getTransport("smtp");
                    try {
                        transport.connect();
                        transport.sendMessage(msg, msg.getAllRecipients());
                        // The timestamp and the buffer reset happen only after sendMessage
                        // returns, so after a failed send the buffer is kept for the next attempt.
                        lastSent = Calendar.getInstance();
                        previousContents.setLength(0);
                    } finally {
                        // The transport is closed even when connect or send throws.
                        transport.close();
                    }
                } catch (Exception ex) {
                    reportError(null, ex, ErrorManager.FORMAT_FAILURE);
                }
            } else {
                previousContents.append(getFormatter().format(record));
                lastSaved = Calendar.getInstance();
            }
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() throws SecurityException {
    }
}
