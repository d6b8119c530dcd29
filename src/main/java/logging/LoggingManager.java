/*
 * Configures java.util.logging for the process through one lazily created instance. The first
 * getLoggingManager call deletes month-old log and persistence files and then builds the instance.
 * Building it replaces the root logger's handlers with a rotating file handler at the location
 * given in preferences. When sender, recipients and SMTP host are all set, it also adds an
 * EmailHandler. The public add methods attach further handlers to a named logger, each sharing one
 * LoggingFilter, and cut that logger off from its parents' handlers; getRootLogContent reads the
 * current root log file back as text.
 */
package logging;

import data.PreferencesConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.SocketHandler;
import java.util.logging.XMLFormatter;

import pipeline.Constants;
import pipeline.Preferences;

public final class LoggingManager {

    private static final Logger logger = Logger.getLogger(LoggingManager.class.getName());
    /**
     * This filter is shared by every handler added through this class; the EmailHandler is not
     * given it.
     */
    private Filter filter;
    private static LoggingManager singleton = null;
    private String rootLoggingLocation;

    public static LoggingManager getLoggingManager() {
        // Locking on the class means the first creation, including the cleanup, happens once even
        // when several threads call at the same time.
        synchronized (LoggingManager.class) {
            if (singleton == null) {
                clearOldLogs();
                singleton = new LoggingManager();
            }
        }
        return singleton;
    }

    private LoggingManager() {
        // This location is used as the root FileHandler pattern and, with ".0" appended, as the
        // file getRootLogContent reads.
        rootLoggingLocation = Preferences.
                getPreferences().getPref(PreferencesConstants.KEY_LogFileLocation);

        turnOffAWTLogging();
        turnOffJGDILogging();
        filter = new LoggingFilter();
        Logger rootLogger = Logger.getLogger("");
        Handler[] defaultRootHandlers = rootLogger.getHandlers();

        // Handlers installed by the default logging configuration, such as its console handler,
        // are removed so root output goes only to the handlers added here.
        for (Handler h : defaultRootHandlers) {
            rootLogger.removeHandler(h);
        }

        // Setting ALL on the root leaves filtering to each handler's own level and filter, for
        // example SEVERE for the EmailHandler.
        rootLogger.setLevel(Level.ALL);
        // The empty name is the root logger. Files are limited to 10,000,000 bytes, rotated over
        // 10 generations and appended to on restart. With a count above one and no %g in the
        // pattern, FileHandler adds .0 to .9 to the location, and .0 is the current file.
        addFileHandler("", rootLoggingLocation, 10000000, 10);

        Preferences pref = Preferences.getPreferences();
        String recipients = pref.getPref(PreferencesConstants.KEY_EmailerRecipients);
        String sender = pref.getPref(PreferencesConstants.KEY_EmailerSender);
        String smtpHost = pref.getPref(PreferencesConstants.KEY_EmailerSMTPHost);

        // Mail is set up only when all three preferences are non-null and non-empty; otherwise
        // logging runs with the file handler alone.
        if ((recipients != null && recipients.length() != 0)
                && (sender != null && sender.length() != 0)
                && (smtpHost != null && smtpHost.length() != 0)) {
            // A value such as "x,y" gives two recipients; EmailHandler trims spaces around each
            // one.
            String[] recipientsStringArray = recipients.split(",");
            EmailHandler emailHandler = null;
            try {
                emailHandler = new EmailHandler(sender, recipientsStringArray, smtpHost);
                rootLogger.addHandler(emailHandler);
            } catch (EmailHandlerCreationException ex) {
                if (emailHandler != null) {
                    rootLogger.removeHandler(emailHandler);
                }
                // The failure is logged to the root logger, whose file handler is already in
                // place.
                rootLogger.log(Level.SEVERE, "Unable to create email handler", ex);
            }
        }
    }

    // Deletes log and old persistence files older than 30 days from the pipeline home
    private static void clearOldLogs() {
        File dir = new File(Constants.pipelineHome());
        // The cutoff is 2,592,000,000 ms, which is 30 × 24 × 3600 × 1000.
        long oldCutOff = System.currentTimeMillis() - 2592000000L;
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Each file is handled in its own try, so one failure does not stop the rest.
            try {
                String filename = f.getName();
                // matches requires the whole name to fit. It accepts any name beginning with
                // pipeline.log, such as pipeline.log.3, and persistenceDB_v8 followed by one or
                // more digits and anything after.
                if ((filename.matches("pipeline\\.log.*")
                        || filename.matches("persistenceDB_v8[0-9]+.*"))
                        && (f.lastModified() < oldCutOff)) {
                    f.delete();
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    public String getRootLogContent() {
        String rootLog0 = rootLoggingLocation + ".0";
        StringBuilder rootLogBuilder = new StringBuilder();
        // Lines are rejoined with a newline whatever the file used. Any I/O error, including a
        // missing file, yields null instead of partial text.
        try (BufferedReader rootLogReader = new BufferedReader(new FileReader(rootLog0))) {
            String fromFile = "";
            while ((fromFile = rootLogReader.readLine()) != null) {
                rootLogBuilder.append(fromFile);
                rootLogBuilder.append('\n');
            }
            return rootLogBuilder.toString();
        } catch (IOException ex) {
            return null;
        }
    }

    private void turnOffAWTLogging() {
        Logger.getLogger("java.awt").setLevel(Level.OFF);
        Logger.getLogger("sun.awt").setLevel(Level.OFF);
        Logger.getLogger("javax.swing").setLevel(Level.OFF);
        Logger.getLogger("com.sun.activation").setLevel(Level.OFF);
    }

    // Turn off the JGDI logger.
    private void turnOffJGDILogging() {
        Logger.getLogger("com.sun.grid.jgdi").setLevel(Level.OFF);
    }

    public Handler addFileHandler(String managerName, String filePattern) {
        try {
            // The single-argument FileHandler writes one file with no size limit and overwrites it
            // rather than appending.
            FileHandler fh = new FileHandler(filePattern);
            fh.setFormatter(new SimpleFormatter());
            fh.setFilter(filter);
            Logger l = Logger.getLogger(managerName);
            l.addHandler(fh);
            // Records logged here no longer reach ancestor handlers, so they stop going to the
            // root file and email handlers. When the handler cannot be created this method returns
            // null, so callers must check.
            l.setUseParentHandlers(false);
            logger.log(Level.CONFIG, "Created a file handler for {0} (filePattern={1})\n", new Object[]{managerName, filePattern});
            return fh;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Can not add file handler to " + managerName + " \n", ex);
        }
        return null;
    }

    public Handler addFileHandler(String managerName, String filePattern, boolean append) {
        try {
            // Works like the two-argument form, except that the caller chooses between appending
            // and overwriting.
            FileHandler fh = new FileHandler(filePattern, append);
            fh.setFormatter(new SimpleFormatter());
            fh.setFilter(filter);
            Logger l = Logger.getLogger(managerName);
            l.addHandler(fh);
            l.setUseParentHandlers(false);
            logger.log(Level.CONFIG, "Created a file handler for {0} (filePattern={1} append={2})\n", new Object[]{managerName, filePattern, append});
            return fh;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Can not add file handler to " + managerName + "\n", ex);
        }
        return null;
    }

    public Handler addFileHandler(String managerName, String filePattern, int limit, int count) {
        try {
            // The size limit and generation count are applied as in the root setup, and append is
            // always true in this overload.
            FileHandler fh = new FileHandler(filePattern, limit, count, true);
            fh.setFormatter(new SimpleFormatter());
            fh.setFilter(filter);
            Logger l = Logger.getLogger(managerName);
            l.addHandler(fh);
            l.setUseParentHandlers(false);
            logger.log(Level.CONFIG, "Created a file handler for {0} (filePattern={1} limit={2} count={3})\n", new Object[]{managerName, filePattern, limit, count});
            return fh;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Can not add file handler to " + managerName + "\n", ex);
        }
        return null;
    }

    public Handler addFileHandler(String managerName, String filePattern, int limit, int count, boolean append) {
        try {
            // This overload is the fully specified form, with the caller setting limit, count and
            // append.
            FileHandler fh = new FileHandler(filePattern, limit, count, append);
            fh.setFormatter(new SimpleFormatter());
            fh.setFilter(filter);
            Logger l = Logger.getLogger(managerName);
            l.addHandler(fh);
            l.setUseParentHandlers(false);
            logger.log(Level.CONFIG, "Created a file handler for {0} (filePattern={1} limit={2} count={3} append={4})\n", new Object[]{managerName, filePattern, limit, count, append});
            return fh;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Can not add file handler to " + managerName + "\n", ex);
        }
        return null;
    }

    public Handler addSocketHandler(String managerName, String host, int port) {
        try {
            // SocketHandler connects during construction, so an unreachable host gives null here
            // rather than a failure on the first log call.
            SocketHandler sh = new SocketHandler(host, port);
            sh.setFormatter(new SimpleFormatter());
            sh.setFilter(filter);
            Logger l = Logger.getLogger(managerName);
            l.addHandler(sh);
            l.setUseParentHandlers(false);
            logger.log(Level.CONFIG, "Created a socket handler for {0} (host={1} port={2})\n", new Object[]{managerName, host, port});
            return sh;
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Can not add socket handler to " + managerName + "\n", ex);
        }
        return null;
    }

    public Handler addConsoleHandler(String managerName) {
        // Unlike the other add methods, nothing here is caught; ConsoleHandler writes to
        // System.err.
        ConsoleHandler ch = new ConsoleHandler();
        ch.setFilter(filter);
        Logger l = Logger.getLogger(managerName);
        l.setUseParentHandlers(false);
        l.addHandler(ch);
        logger.log(Level.CONFIG, "Created a console handler for {0}\n", managerName);
        return ch;
    }

    public void setLevel(Handler handler, String levelString) {
        try {
            // Upper-casing lets "warning" parse, and Level.parse also accepts a number such as
            // "900". A bad or null string leaves the handler's level unchanged and logs a warning.
            Level level = Level.parse(levelString.toUpperCase());
            handler.setLevel(level);
            logger.log(Level.FINE, "Set handler={0} to level={1}\n", new Object[]{handler, levelString});
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Invalid level input\n", ex);
        }
    }

    public void setSimpleFormatter(Handler handler) {
        handler.setFormatter(new SimpleFormatter());
    }

    public void setXMLFormatter(Handler handler) {
        handler.setFormatter(new XMLFormatter());
    }

    private class LoggingFilter implements Filter {

        @Override
        public boolean isLoggable(LogRecord record) {
            boolean isLoggable = true;

            // Only records whose logger name equals this exact string are dropped; loggers with
            // longer names beneath it still pass.
            if ("plgridservice.PipelineGridService".equals(record.getLoggerName())) {
                isLoggable = false;
            }

            return isLoggable;
        }
    }

    private void setLevel(String logName, Handler handler, String levelString) {
        if (handler != null && levelString != null) {
            try {
                Level level = Level.parse(levelString.toUpperCase());
                handler.setLevel(level);
                logger.log(Level.CONFIG, "Set level {0} for {1}\n", new Object[]{levelString, logName});
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Having trouble setting the level for " + logName + "\n", ex);
            }
        }
    }

    private void setFormatter(String logName, Handler handler, String format) {
        if (handler != null && format != null) {
            if (format.equals("xml")) {
                handler.setFormatter(new XMLFormatter());
                logger.log(Level.CONFIG, "Set xml format for {0}\n", logName);
            } else if (format.equals("simple")) {
                handler.setFormatter(new SimpleFormatter());
                logger.log(Level.CONFIG, "Set simple format for {0}\n", logName);
            }
        }
    }
}
