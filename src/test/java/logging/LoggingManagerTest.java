/*
 * Checks LoggingManager and EmailHandler. The first test logs a record through any logger and
 * expects to find it in pipeline.log.0 under the pipeline home and in the manager's root log
 * content. The second test starts a GreenMail SMTP server on a free local port and drives an
 * EmailHandler directly. A severe record is mailed to each recipient, and severe records inside
 * the interval are held back. Moving lastSent back by reflection, or making the interval negative,
 * releases the held records together with the next one. The static EMAIL_INTERVAL_MINUTES is
 * changed mid-test and set back to 10 in finally, even when an assertion fails.
 */
package logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import pipeline.Constants;

public class LoggingManagerTest {

    @BeforeClass
    public static void tempHome() throws Exception {
        // Takes effect only if Constants is not loaded yet; its home is read once.
        System.setProperty("user.home", Files.createTempDirectory("pl-home").toString());
    }

    @Test
    public void recordsGoToTheRotatingLogFile() throws Exception {
        // Creates the home directory first, so the log file has a directory to be written into.
        new File(Constants.pipelineHome()).mkdirs();
        LoggingManager lm = LoggingManager.getLoggingManager();
        Logger.getLogger("core.test").info("record-for-the-log-file");
        // Flushes every root handler, because a file handler may hold records in a buffer and the
        // file would not yet contain the line.
        for (Handler h : Logger.getLogger("").getHandlers()) {
            h.flush();
        }
        String content = new String(Files.readAllBytes(
                new File(Constants.pipelineHome(), "pipeline.log.0").toPath()));
        assertTrue(content.contains("record-for-the-log-file"));
        assertTrue(lm.getRootLogContent().contains("record-for-the-log-file"));
    }

    @Test
    public void severeRecordsAreMailedAtMostOncePerInterval() throws Exception {
        int port;
        // Port 0 asks the system for a free port. The socket is closed again before GreenMail
        // binds that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        try {
            // Two recipients, the second written with a leading space, and each recipient is
            // expected to receive its own copy, so one severe record gives two messages.
            EmailHandler handler = new EmailHandler("pipeline@localhost",
                    new String[] {"admin@localhost", " ops@localhost"}, "127.0.0.1:" + port);
            Logger logger = Logger.getLogger("core.mail");
            logger.setUseParentHandlers(false);
            logger.addHandler(handler);

            logger.severe("first failure");
            // Waits up to 5000 ms for two messages to arrive.
            assertTrue(greenMail.waitForIncomingEmail(5000, 2));
            MimeMessage[] mails = greenMail.getReceivedMessages();
            assertEquals(2, mails.length);
            assertTrue(GreenMailUtil.getBody(mails[0]).contains("first failure"));

            // Both records fall inside the interval after the first mailing, so no new message
            // arrives and the count stays at 2.
            logger.warning("only a warning");
            logger.severe("second failure");
            assertEquals(2, greenMail.getReceivedMessages().length);

            // Once the interval has passed, the next record is mailed with the records buffered
            // within the interval before it.
            Field lastSent = EmailHandler.class.getDeclaredField("lastSent");
            lastSent.setAccessible(true);
            Calendar elevenMinutesAgo = Calendar.getInstance();
            elevenMinutesAgo.add(Calendar.MINUTE, -11);
            // Eleven minutes back is past the 10-minute interval, so the third severe record is
            // sent at once. Index 3 is the fourth message, the second copy of that mailing, and it
            // also carries the held second failure.
            lastSent.set(handler, elevenMinutesAgo);
            logger.severe("third failure");
            assertTrue(greenMail.waitForIncomingEmail(5000, 4));
            String body = GreenMailUtil.getBody(greenMail.getReceivedMessages()[3]);
            assertTrue(body.contains("third failure"));
            assertTrue(body.contains("second failure"));
            // The warning is never included, so the handler only ever mails severe records.
            assertFalse(body.contains("only a warning"));

            // Records buffered longer than the interval are mailed with the next record too.
            logger.severe("fourth failure");
            // With a negative interval, every record counts as past it, so the fifth record is
            // mailed and brings the held fourth record with it. That makes messages 5 and 6, the
            // latter at index 5.
            EmailHandler.EMAIL_INTERVAL_MINUTES = -1;
            logger.severe("fifth failure");
            assertTrue(greenMail.waitForIncomingEmail(5000, 6));
            body = GreenMailUtil.getBody(greenMail.getReceivedMessages()[5]);
            assertTrue(body.contains("fifth failure"));
            assertTrue(body.contains("fourth failure"));
            logger.removeHandler(handler);
        } finally {
            // Restores the static default so later tests see the normal interval.
            EmailHandler.EMAIL_INTERVAL_MINUTES = 10;
            greenMail.stop();
        }
    }
}
