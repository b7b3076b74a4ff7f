/*
 * Checks that lines written through the logger carry the logger name in brackets and are filtered
 * by the mode read from the system property named after it, and that a changed mode is picked up
 * by polling.
 */
package PrireDex.PeakPerformance.DSC;

import static PrireDex.PeakPerformance.DSC.Peer.*;
import static org.junit.Assert.*;

import PrireDex.DSC.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LoggerTest {
	@Test
	public void linesGoUnderTheLoggerNameFilteredByItsMode() throws Exception {
		System.setProperty("log-test.mode", "20");
		PrintStream l_out = System.out;
		ByteArrayOutputStream l_captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(l_captured, true));
		try {
			// The test expects starting and closing a server named log-test to log its start line
			// and to make the Logger writes below use that name.
			new SocketCourierServer(freePort(), null, "log-test", PLAIN).close();
			Logger.getInstance().write("debug line", Logger.DEBUG);
			Logger.getInstance().write("develop line", Logger.DEVELOP);
		} finally {
			System.setOut(l_out);
		}
		String l_text = l_captured.toString();
		assertTrue(l_text.contains("[log-test] ServerSocket is started."));
		assertTrue(l_text.contains("[log-test] debug line"));
		assertFalse(l_text.contains("develop line"));
	}

	@Test
	public void theModeIsPolledAndAnUnreadableModeKeepsTheLastOne() throws Exception {
		Logger.setLoggerName("mode-test");
		System.setProperty("mode-test.mode", "30");
		assertEquals(30, Logger.getInstance().getModeImmediately());
		await("the updater to enable DEVELOP", () -> Logger.isDevelopEnabled() && !Logger.isTraceEnabled());

		// An unreadable mode is expected to leave the last value in place.
		System.setProperty("mode-test.mode", "loud");
		assertEquals(30, Logger.getInstance().getModeImmediately());
	}
}
