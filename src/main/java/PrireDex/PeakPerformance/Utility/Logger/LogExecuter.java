package PrireDex.PeakPerformance.Utility.Logger;

import java.time.LocalDateTime;

/**
 * Writes log lines to standard output. Each logger's mode is read from the system property
 * "<loggerName>.mode" on every call, and is RUN (10) when the property is not set.
 */
public class LogExecuter {
	private static final short RUN = 10;
	private static final String DEFAULT_LOGGER_NAME = "DSC";

	private static LogExecuter instance = new LogExecuter();

	private LogExecuter() {
	}

	public static LogExecuter getInstance() {
		return instance;
	}

	public String getDefaultLoggerName() {
		return DEFAULT_LOGGER_NAME;
	}

	/**
	 * Throws NumberFormatException when the property is not a number.
	 */
	public short getMode(String p_loggerName) {
		// With the property unset this parses "10". The trim lets a value such as " 20 " read as
		// 20.
		return Short.parseShort(System.getProperty(p_loggerName + ".mode", String.valueOf(RUN)).trim());
	}

	/**
	 * Prints the message when p_mode is at or below the logger's mode; a mode that can't be read
	 * counts as RUN.
	 */
	public void write(String p_loggerName, String p_message, short p_mode) {
		// Starts at RUN so that an unreadable mode falls back to it.
		short l_mode = RUN;
		try {
			l_mode = getMode(p_loggerName);
		} catch (NumberFormatException e) {
		}

		// With a mode of 20, messages at 10 or 20 print and one at 30 does not.
		if (p_mode <= l_mode) {
			System.out.println(LocalDateTime.now() + " [" + p_loggerName + "] " + p_message);
		}
	}
}
