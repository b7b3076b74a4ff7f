package PrireDex.PeakPerformance.DSC;

import static PrireDex.PeakPerformance.DSC.Peer.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The server in this JVM with the LineFeed protocol; the client is a plain socket. */
public class LineFeedServerTest {
	@Test
	public void exchangesLinesWithAClientKnownByItsAddress() throws Exception {
		int l_port = freePort();
		Inbox l_inbox = new Inbox();
		SocketCourierServer l_server = new SocketCourierServer(l_port, l_inbox, "line-server", LINE_FEED);
		try (Socket l_client = new Socket("127.0.0.1", l_port)) {
			// Until it names itself, the server knows this client by its address, which is the
			// client's local address string.
			String l_name = l_client.getLocalSocketAddress().toString();
			OutputStream l_out = l_client.getOutputStream();

			// A line split across two writes is delivered once, whole
			l_out.write("hel".getBytes());
			l_out.flush();
			// A 300 ms window in which nothing may arrive for the partial line.
			assertNull(l_inbox.messages.poll(300, TimeUnit.MILLISECONDS));
			l_out.write("lo\n".getBytes());
			l_out.flush();
			assertEquals(l_name + "|hello", l_inbox.next());

			// Two lines in one write are two messages
			l_out.write("one\ntwo\n".getBytes());
			l_out.flush();
			assertEquals(l_name + "|one", l_inbox.next());
			assertEquals(l_name + "|two", l_inbox.next());

			assertTrue(Arrays.asList(l_server.getConnectionNameList()).contains(l_name));
			// The caller adds the newline; without it readLine below would not return.
			l_server.send(l_name, "back\n");
			assertEquals("back", new BufferedReader(new InputStreamReader(l_client.getInputStream())).readLine());
		} finally {
			// Closed in finally so the port is freed even when an assertion fails.
			l_server.close();
		}
	}
}
