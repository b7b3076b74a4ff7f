/*
 * Wraps LogExecuter under a settable logger name and keeps static flags for which verbose levels
 * are on. The lazily built singleton starts a thread that polls LogExecuter's mode each second and
 * sets the flags, so callers can test isTraceEnabled before building messages.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;

public class Logger {
	/**
	 * Levels rise with verbosity; a mode turns on every level at or below it.
	 */
	public final static short RUN = 10;
	public final static short DEBUG = 20;
	public final static short DEVELOP = 30;
	public final static short TRACE = 40;
	
	private static String loggerName = LogExecuter.getInstance().getDefaultLoggerName();
	
	private Thread loggerModeUpdater = null;
	private volatile short mode = RUN;
	
	/**
	 * False until getInstance has run once, since only the singleton's construction starts the
	 * poller, and then until a poll succeeds.
	 */
	private static volatile boolean isDebugEnabled = false;
	private static volatile boolean isDevelopEnabled = false;
	private static volatile boolean isTraceEnabled = false;
	
	private Logger() {
		if (loggerModeUpdater == null || !loggerModeUpdater.isAlive()) {
			loggerModeUpdater = new LoggerModeUpdater();
			loggerModeUpdater.setName("DSC : " + LoggerModeUpdater.class.getSimpleName());
			loggerModeUpdater.start();
		} // end if
	}
	
	public static Logger getInstance() {
		return Singleton.instance;
	} // end getInstance()
	
	private static class Singleton {
		private static Logger instance = new Logger();
	}

	public static void setLoggerName(String p_loggerName) {
		loggerName = p_loggerName;
	}

	public void write(String p_message, short p_mode) {
		LogExecuter.getInstance().write(loggerName, p_message, p_mode);
	}
	
	public short getMode() {
		return mode;
	}
	
	/**
	 * Asks LogExecuter now; on failure returns the last known mode, and the static flags stay
	 * unchanged.
	 */
	public short getModeImmediately() {
		try {
			mode = LogExecuter.getInstance().getMode(loggerName);
		} catch (Exception e) {}
		return mode;
	}
	
	public static boolean isDebugEnabled() {
		return isDebugEnabled;
	}

	public static boolean isDevelopEnabled() {
		return isDevelopEnabled;
	}

	public static boolean isTraceEnabled() {
		return isTraceEnabled;
	}

	private class LoggerModeUpdater extends Thread {
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					mode = LogExecuter.getInstance().getMode(loggerName);
					
					// Example: mode 35 is at least DEVELOP but below TRACE, so debug and develop
					// turn on and trace off.
					if (mode >= TRACE) {
						isDebugEnabled = true;
						isDevelopEnabled = true;
						isTraceEnabled = true;
					} else if (mode >= DEVELOP) {
						isDebugEnabled = true;
						isDevelopEnabled = true;
						isTraceEnabled = false;
					} else if (mode >= DEBUG) {
						isDebugEnabled = true;
						isDevelopEnabled = false;
						isTraceEnabled = false;
					} else {
						isDebugEnabled = false;
						isDevelopEnabled = false;
						isTraceEnabled = false;
					}
				} catch (Exception e) {
				} finally {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Restoring the interrupt flag ends the loop; a failed getMode leaves the
						// previous flags in place.
						Thread.currentThread().interrupt();
					}
				}
			}
		}
	}

}
