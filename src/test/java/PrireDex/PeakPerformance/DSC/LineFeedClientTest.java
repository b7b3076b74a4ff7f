/*
 * Drives one shared LineFeed client against a ServerSocket in this JVM and against the echo server
 * in a child JVM. It checks that incoming bytes become messages only at line feeds, that a
 * character split across reads still arrives whole, and that sends reach the peer. Each test adds
 * its own connection name and removes it at the end, so the static client carries no connection
 * from one test into the next.
 */
package PrireDex.PeakPerformance.DSC;

import static PrireDex.PeakPerformance.DSC.Peer.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The client in this JVM with the LineFeed protocol. */
public class LineFeedClientTest {
	private static SocketCourierClient client;
	private final Inbox inbox = new Inbox();

	@BeforeClass
	public static void startClient() throws Exception {
		client = new SocketCourierClient(1, 2, "line-client", LINE_FEED);
	}

	@Test
	public void joinsLinesAcrossReads() throws Exception {
		// Port 0 lets the system pick a free port; the ten-second accept timeout fails the test
		// instead of hanging if the client never connects.
		try (ServerSocket l_server = new ServerSocket(0)) {
			l_server.setSoTimeout(10000);
			client.addConnection("lines", "127.0.0.1", l_server.getLocalPort(), inbox);
			try (Socket l_socket = l_server.accept()) {
				await("lines to connect", () -> client.checkConnection("lines"));
				OutputStream l_out = l_socket.getOutputStream();
				l_out.write("hel".getBytes());
				l_out.flush();
				// No line feed has come yet, so nothing may reach the callback within 300 ms.
				assertNull(inbox.messages.poll(300, TimeUnit.MILLISECONDS));
				l_out.write("lo\nwor".getBytes());
				l_out.flush();
				assertEquals("lines|hello", inbox.next());
				l_out.write("ld\n".getBytes());
				l_out.flush();
				assertEquals("lines|world", inbox.next());

				// A read that ends inside a character, after a whole line: both arrive whole
				byte[] l_split = "one\nx\u20ac\n".getBytes();
				// With a UTF-8 default charset the euro sign is three bytes, so this write stops
				// after its first two, and the last write carries its third byte and the line
				// feed.
				l_out.write(l_split, 0, l_split.length - 2);
				l_out.flush();
				assertEquals("lines|one", inbox.next());
				l_out.write(l_split, l_split.length - 2, 2);
				l_out.flush();
				assertEquals("lines|x\u20ac", inbox.next());

				// The test socket writes no ACK, so send is expected to return without one; the
				// caller supplies the line feed as part of the message.
				client.send("lines", "up\n");
				assertEquals("up", new BufferedReader(new InputStreamReader(l_socket.getInputStream())).readLine());
				client.removeConnection("lines");
			}
		}
	}

	@Test(timeout = 30000)
	public void exchangesWithAServerInAnotherJvm() throws Exception {
		int l_port = freePort();
		Process l_server = startEchoServer(l_port, LINE_FEED);
		try {
			client.addConnection("echo", "127.0.0.1", l_port, inbox);
			await("echo to connect", () -> client.checkConnection("echo"));
			client.send("echo", "one\n");
			assertEquals("echo|re:one", inbox.next());
			// A byte send is expected to reach the echo's string callback, as the re: prefix in
			// the reply shows.
			client.send("echo", "two\n".getBytes());
			assertEquals("echo|re:two", inbox.next());
			client.removeConnection("echo");
		} finally {
			l_server.destroy();
		}
	}
}
