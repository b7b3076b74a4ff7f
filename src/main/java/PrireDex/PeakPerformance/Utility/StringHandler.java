package PrireDex.PeakPerformance.Utility;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringHandler {
	/**
	 * The throwable's full stack trace, causes included, as text.
	 */
	public static String getStackTrace(Throwable p_throwable) {
		StringWriter l_writer = new StringWriter();
		p_throwable.printStackTrace(new PrintWriter(l_writer, true));
		// Lines end with the platform line separator, as println writes them.
		return l_writer.toString();
	}
}
