/*
 * Formats a log record as a plain-text mail body. It writes the server host and port from
 * preferences, then the record's time, level and logger name, the source class and method when
 * present, the formatted message, and the full stack trace of any attached throwable, one labelled
 * field per line.
 */
package logging;

import data.PreferencesConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import pipeline.Preferences;

public class EmailFormatter extends Formatter {

    /**
     * A single Date is reused across calls; format resets it to each record's timestamp before
     * appending it.
     */
    private final Date date = new Date();

    @Override
    public String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();

        Preferences prefs = Preferences.getPreferences();
        sb.append("Server: : ");
        sb.append(prefs.getPref(PreferencesConstants.KEY_Hostname));
        sb.append(":");
        sb.append(prefs.getPref(PreferencesConstants.KEY_ServerPort));
        sb.append('\n');

        date.setTime(record.getMillis());
        sb.append("Log Time = ");
        sb.append(date);
        sb.append('\n');

        sb.append("Level = ");
        sb.append(record.getLevel());
        sb.append('\n');

        sb.append("Logger Name = ");
        sb.append(record.getLoggerName());
        sb.append('\n');

        if (record.getSourceClassName() != null) {
            sb.append("Source Class = ");
            sb.append(record.getSourceClassName());
            sb.append('\n');
        }

        if (record.getSourceMethodName() != null) {
            sb.append("Source Method = ");
            sb.append(record.getSourceMethodName());
            sb.append('\n');
        }

        sb.append("Message = ");
        // formatMessage applies the record's parameters and resource bundle, so a pattern such as
        // "Set level {0} for {1}" is filled in before it is appended.
        String message = formatMessage(record);
        sb.append(message);
        sb.append('\n');

        if (record.getThrown() != null) {
            try {
                sb.append("Throwable = ");
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                // Closing the PrintWriter flushes the trace into the StringWriter before its text
                // is read.
                pw.close();
                sb.append(sw.toString());
                sb.append('\n');
            } catch (Exception ex) {
            }
        }

        return sb.toString();
    }
}
