/*
 * Runs a fresh Plain server on a free port for each test, with raw sockets playing the clients
 * through Peer's frame helpers. The inbox records every message and, when the message is "ping",
 * sends "pong" from inside the callback, so one test can check a send made on the library's
 * callback thread.
 */
package PrireDex.PeakPerformance.DSC;

import static PrireDex.PeakPerformance.DSC.Peer.*;
import static org.junit.Assert.*;

import PrireDex.DSC.ConnectionInfoNotFoundException;

import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The server in this JVM with the Plain protocol; clients speak the wire format over plain sockets. */
public class PlainServerTest {
	private int port;
	private SocketCourierServer server;
	/**
	 * Volatile because the callback's thread sets it and the test thread reads it in await.
	 */
	private volatile boolean replySent = false;
	private final Inbox inbox = new Inbox() {
		@Override
		public void onEvent(String p_connectionName, String p_message) {
			super.onEvent(p_connectionName, p_message);
			if (p_message.equals("ping")) {
				try {
					server.send(p_connectionName, "pong");
					replySent = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Before
	public void startServer() throws Exception {
		port = freePort();
		server = new SocketCourierServer(port, inbox, "plain-server", PLAIN);
	}

	@After
	public void closeServer() throws Exception {
		server.close();
		// The accept thread closes every connection in this JVM as it ends: wait for it before the next test connects
		await("the accept thread to end", () -> !Thread.getAllStackTraces().keySet().stream().anyMatch(p_thread -> p_thread.getName().equals("SocketDispatcher")));
	}

	/** The server ACKs a name just before it registers it. */
	private Socket connect(int p_port, String p_name) throws Exception {
		// The name can appear in the list only after the ACK, so the helper waits for it before a
		// test sends to that name.
		Socket l_socket = connectNamed(p_port, p_name);
		await(p_name + " in the name list", () -> Arrays.asList(server.getConnectionNameList()).contains(p_name));
		return l_socket;
	}

	@Test
	public void aPortInUseFailsToStart() throws Exception {
		try {
			// The server from startServer already holds this port.
			new SocketCourierServer(port, inbox, "plain-server", PLAIN);
			fail("a second server started on a port in use");
		} catch (Exception e) {
			assertEquals("Failed to start server.", e.getMessage());
		}
	}

	@Test
	public void theServerWithThreadCountsServesAClient() throws Exception {
		int l_port = freePort();
		// Runs on its own port alongside the per-test server and is closed in finally.
		SocketCourierServer l_server = new SocketCourierServer(1, 4, l_port, inbox, "plain-server", PLAIN);
		try (Socket l_client = connect(l_port, "counted")) {
			write(l_client, STRING_DATA, "hi");
			assertEquals("counted|hi", inbox.next());
			expectACK(l_client);
		} finally {
			l_server.close();
		}
	}

	@Test
	public void framesFromEveryClientReachTheCallbackAndAreACKed() throws Exception {
		try (Socket l_a = connect(port, "a"); Socket l_b = connect(port, "b")) {
			write(l_a, STRING_DATA, "hi");
			// Each data frame reaches the callback first, and then the sender gets its ACK.
			assertEquals("a|hi", inbox.next());
			expectACK(l_a);

			write(l_b, BYTE_DATA, new byte[] { 1, 2, 3 });
			assertEquals("b|[1, 2, 3]", inbox.next());
			expectACK(l_b);

			// An unknown command asks for the frame again
			write(l_b, (byte) 0x33, "?");
			assertEquals(REQUEST_RESEND, read(l_b)[0]);
		}
	}

	@Test
	public void sendReachesTheNamedClientAndEndsWithItsACK() throws Exception {
		try (Socket l_client = connect(port, "target")) {
			FutureTask<Void> l_send = new FutureTask<Void>(() -> {
				server.send("target", "x");
				return null;
			});
			new Thread(l_send).start();

			expect(l_client, STRING_DATA, "x");
			// A REQUEST_RESEND makes the server send the same frame again, and send keeps blocking
			// until an ACK comes.
			write(l_client, REQUEST_RESEND, new byte[2044]);
			expect(l_client, STRING_DATA, "x");
			assertFalse(l_send.isDone());
			write(l_client, ACK, new byte[2044]);
			l_send.get(10, TimeUnit.SECONDS);
		}

		try {
			server.send("nobody", "x");
			fail("sent to an unknown name");
		} catch (ConnectionInfoNotFoundException e) {
		}
	}

	@Test
	public void aReplyFromTheCallbackCompletes() throws Exception {
		try (Socket l_client = connect(port, "asker")) {
			write(l_client, STRING_DATA, "ping");
			// The ACK for ping and the reply come in either order
			boolean l_acked = false;
			boolean l_replied = false;
			// Loops until both have come, ACKing the pong so that the callback's send can return.
			while (!l_acked || !l_replied) {
				byte[] l_frame = read(l_client);
				if (l_frame[0] == ACK) {
					l_acked = true;
				} else {
					assertEquals("pong", new String(l_frame, 1, l_frame.length - 1));
					l_replied = true;
					write(l_client, ACK, new byte[2044]);
				}
			}
			// replySent is set only after send returns, which needs the ACK written above.
			await("the reply's send to return", () -> replySent);
		}
	}

	@Test
	public void theNameListHoldsOnlyLiveConnections() throws Exception {
		// Closing a named client is expected to drop its name from the list.
		Socket l_named = connect(port, "leaver");
		l_named.close();
		await("leaver to leave the list", () -> !Arrays.asList(server.getConnectionNameList()).contains("leaver"));

		// A client that leaves before it names itself is known by its address until then
		Socket l_unnamed = new Socket("127.0.0.1", port);
		// The client's local address is the server's remote address for it, so the same string
		// names it in the list.
		String l_address = l_unnamed.getLocalSocketAddress().toString();
		await("the address in the list", () -> Arrays.asList(server.getConnectionNameList()).contains(l_address));
		l_unnamed.close();
		await("the address to leave the list", () -> !Arrays.asList(server.getConnectionNameList()).contains(l_address));
	}

	@Test
	public void closeStopsAcceptingAndClosesEveryConnection() throws Exception {
		try (Socket l_client = connect(port, "closed")) {
			// close ends the open connection, so the read sees the end of the stream.
			server.close();
			assertEquals(-1, l_client.getInputStream().read());
		}
		try {
			// ConnectException shows that nothing listens on the port any more.
			new Socket("127.0.0.1", port).close();
			fail("connected after close");
		} catch (ConnectException e) {
		}
	}
}
