package PrireDex.PeakPerformance.DSC;

import static PrireDex.PeakPerformance.DSC.Peer.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** A client made with the two-argument constructor, and a Plain echo server in another JVM. */
public class PlainEndToEndTest {
	@Test(timeout = 30000)
	public void exchangesWithAServerInAnotherJvm() throws Exception {
		int l_port = freePort();
		Process l_server = startEchoServer(l_port, PLAIN);
		try {
			// Uses the defaults of the two-argument constructor.
			SocketCourierClient l_client = new SocketCourierClient("plain-end-to-end", PLAIN);
			Inbox l_inbox = new Inbox();
			l_client.addConnection("echo", "127.0.0.1", l_port, l_inbox);
			await("echo to connect", () -> l_client.checkConnection("echo"));
			// The client sends its name within a second of connecting; the server replies to that name
			Thread.sleep(1500);

			// send returns once ACKed; the echo is sent from the server's callback
			l_client.send("echo", "hello");
			assertEquals("echo|re:hello", l_inbox.next());
			l_client.send("echo", new byte[] { 7, 8 });
			// Bytes come back unchanged, so the inbox shows the array itself.
			assertEquals("echo|[7, 8]", l_inbox.next());
		} finally {
			// Destroyed in finally so the child JVM never outlives the test.
			l_server.destroy();
		}
	}
}
