/*
 * Writes prefixed messages to a PrintStream only when the logger's level number is at least the
 * message's own severity number. A shared static instance writes to System.err at ERROR. The
 * dprint helpers ignore both level and stream and write to System.err only when the JVM runs with
 * assertions enabled.
 */
package util.pipescript.util;

import java.io.PrintStream;

public class Logger {

	private PrintStream log;
	private Level level;

    private boolean enabledAssertions = false;

	/**
	 * Shared default instance, so at start only error() produces output.
	 */
	public static Logger logger = new Logger();

	public Logger() {
		this(System.err, Level.ERROR);
	}
	
	public Logger(PrintStream out, Level initialLevel) {
		log = out;
		level = initialLevel;
        //  The assignment only runs when assertions are enabled
        assert enabledAssertions = true;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level newLevel) {
		level = newLevel;
	}

	public void setLogDestination(PrintStream out) {
		log = out;
	}

	public void debug(String s) {
		// Example: at INFO (2), 2 >= 3 fails, so debug text is dropped while remark, warning and
		// error print.
		if (level.getLevelNum() >= Level.DEBUG.getLevelNum())
			log.println("* DEBUG: " + s);
	}

	public void remark(String s) {
		if (level.getLevelNum() >= Level.INFO.getLevelNum())
			log.println("* INFO: " + s);
	}

	public void error(String s) {
		if (level.getLevelNum() >= Level.ERROR.getLevelNum())
			log.println("* ERROR: " + s);
	}

	public void warning(String s) {
		if (level.getLevelNum() >= Level.WARNING.getLevelNum())
			log.println("* WARNING: " + s);
	}

    /*
        Printing helper routines
    */

    //  Print to System.err only if assertions are enabled
    public void dprintln(Object o) {
        if (enabledAssertions) {
            System.err.println(o.toString());
        }
    }

    public void dprint (Object o) {
        if (enabledAssertions) {
            System.err.print(o.toString());
        }
    }


	public enum Level {
		/**
		 * Higher numbers are more verbose; a level prints its own messages and every
		 * lower-numbered kind.
		 */
		ERROR(0), WARNING(1), INFO(2), DEBUG(3);

		private int levelNum;

		private Level(int num) {
			this.levelNum = num;
		}

		public int getLevelNum() {
			return levelNum;
		}
	}

}
