/*
 * Runs one shared Plain client against raw ServerSockets that speak the frame format through Peer.
 * The tests cover naming, sends that wait for their ACKs, reconnection, reset, removal and the
 * idle heartbeat. Each test removes its connection name before it ends, so the static client
 * carries no connection over into the next test.
 */
package PrireDex.PeakPerformance.DSC;

import static PrireDex.PeakPerformance.DSC.Peer.*;
import static org.junit.Assert.*;

import PrireDex.DSC.ConnectionInfoNotFoundException;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The client in this JVM with the Plain protocol; each server is a plain ServerSocket on 127.0.0.1. */
public class PlainClientTest {
	/**
	 * Passed to the client as its last argument; the reconnect and removal tests size their waits
	 * as multiples of it.
	 */
	private static final int RECONNECT_INTERVAL = 500;
	private static SocketCourierClient client;
	private final Inbox inbox = new Inbox();

	@BeforeClass
	public static void startClient() throws Exception {
		client = new SocketCourierClient(1, 4, "plain-client", PLAIN, RECONNECT_INTERVAL);
	}

	private Socket connect(ServerSocket p_server, String p_name) throws Exception {
		client.addConnection(p_name, "127.0.0.1", p_server.getLocalPort(), inbox);
		return accept(p_server, p_name);
	}

	/**
	 * Accepts the named connection and sends it a message. The message reaches the callback after
	 * the client has read the ACK for its name; closing the connection before that would hold up
	 * the names of later connections until the ACK times out.
	 */
	private Socket accept(ServerSocket p_server, String p_name) throws Exception {
		Socket l_socket = acceptNamed(p_server, p_name);
		write(l_socket, STRING_DATA, "welcome");
		assertEquals(p_name + "|welcome", inbox.next());
		// Reading the client's ACK here keeps it from being taken for the next frame a test
		// expects.
		expectACK(l_socket);
		return l_socket;
	}

	@Test
	public void connectsAndNamesItself() throws Exception {
		try (ServerSocket l_server = new ServerSocket(0); Socket l_socket = connect(l_server, "named")) {
			assertTrue(client.checkConnection("named"));
			assertTrue(Arrays.asList(client.getConnectionNameList()).contains("named"));
			try {
				// An unknown name throws ConnectionInfoNotFoundException from checks and sends
				// alike.
				client.checkConnection("never-added");
				fail("checked an unknown name");
			} catch (ConnectionInfoNotFoundException e) {
			}
			try {
				client.send("never-added", "x");
				fail("sent to an unknown name");
			} catch (ConnectionInfoNotFoundException e) {
			}

			// The same name with another port closes the old connection and connects once that port listens
			int l_port = freePort();
			client.addConnection("named", "127.0.0.1", l_port, inbox);
			// A read of -1 means the client closed the old socket.
			assertEquals(-1, l_socket.getInputStream().read());
			// The test binds l_port only now, so the client has to keep trying the new address
			// until a listener appears.
			try (ServerSocket l_other = new ServerSocket(l_port); Socket l_new = accept(l_other, "named")) {
				client.removeConnection("named");
			}
		}

		// A host that doesn't resolve fails the call and leaves no channel open
		UnixOperatingSystemMXBean l_os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// The cast needs a JVM whose operating-system bean implements the Unix interface. Twenty
		// failing adds that each left a channel open would raise the count by at least twenty; the
		// bound of 10 leaves room for unrelated descriptors.
		long l_open = l_os.getOpenFileDescriptorCount();
		for (int i = 0; i < 20; i++) {
			try {
				// The .invalid top-level domain is reserved and never resolves, so each call is
				// expected to throw UnresolvedAddressException.
				client.addConnection("nowhere", "no-such-host.invalid", 5000, inbox);
				fail("connected to a host that doesn't resolve");
			} catch (UnresolvedAddressException e) {
			}
		}
		assertTrue(l_os.getOpenFileDescriptorCount() - l_open < 10);
	}

	@Test
	public void sendsUntilACKed() throws Exception {
		try (ServerSocket l_server = new ServerSocket(0); Socket l_socket = connect(l_server, "talker")) {
			// The sends run on another thread because each one blocks until its ACK, which this
			// thread writes.
			FutureTask<Void> l_send = new FutureTask<Void>(() -> {
				client.send("talker", "hi");
				client.send("talker", new byte[] { 4, 5 });
				return null;
			});
			new Thread(l_send).start();
			expect(l_socket, STRING_DATA, "hi");
			write(l_socket, ACK, new byte[2044]);
			// The second frame comes only after the first ACK; a raw read keeps it as BYTE_DATA
			// followed by 4 and 5.
			byte[] l_frame = read(l_socket);
			assertArrayEquals(new byte[] { BYTE_DATA, 4, 5 }, l_frame);
			// Still blocked, because the second send waits for its own ACK.
			assertFalse(l_send.isDone());
			write(l_socket, ACK, new byte[2044]);
			l_send.get(10, TimeUnit.SECONDS);

			// A frame whose header comes in two pieces arrives whole
			l_socket.getOutputStream().write(new byte[] { STRING_DATA, 0 });
			// The pause makes the client read the first two header bytes on their own and join
			// them with the rest; the length bytes 0, 0, 2 then give "hi".
			Thread.sleep(300);
			l_socket.getOutputStream().write(new byte[] { 0, 2, 'h', 'i' });
			assertEquals("talker|hi", inbox.next());
			expectACK(l_socket);

			// A send whose connection closes before its ACK fails
			FutureTask<Void> l_lost = new FutureTask<Void>(() -> {
				client.send("talker", "lost", 200);
				return null;
			});
			new Thread(l_lost).start();
			expect(l_socket, STRING_DATA, "lost");
			// Closing before the ACK makes the pending send throw, which the task reports as
			// ExecutionException.
			l_socket.close();
			try {
				l_lost.get(10, TimeUnit.SECONDS);
				fail("a send that was never ACKed returned");
			} catch (ExecutionException e) {
			}
			// The client reconnects by itself after the close, so the test accepts that connection
			// before it removes the name.
			try (Socket l_again = accept(l_server, "talker")) {
				client.removeConnection("talker");
			}
		}
	}

	@Test
	public void reconnectsToAServerThatStartsLateOrRestarts() throws Exception {
		int l_port = freePort();
		client.addConnection("late", "127.0.0.1", l_port, inbox);
		// With nothing listening, the connection must still be down after two reconnect intervals.
		Thread.sleep(2 * RECONNECT_INTERVAL);
		assertFalse(client.checkConnection("late"));

		try (ServerSocket l_server = new ServerSocket(l_port)) {
			// Closing the first accepted socket acts as a server restart; the client must connect
			// and name itself again.
			accept(l_server, "late").close();
			try (Socket l_again = accept(l_server, "late")) {
				client.removeConnection("late");
			}
		}
	}

	@Test
	public void resetClosesTheConnectionAndOpensANewOne() throws Exception {
		try (ServerSocket l_server = new ServerSocket(0); Socket l_old = connect(l_server, "reset")) {
			client.resetConnection("reset");
			assertEquals(-1, l_old.getInputStream().read());
			try (Socket l_new = accept(l_server, "reset")) {
				client.removeConnection("reset");
			}
		}
	}

	@Test
	public void aRemovedConnectionIsClosedAndNotReconnected() throws Exception {
		try (ServerSocket l_server = new ServerSocket(0); Socket l_socket = connect(l_server, "removed")) {
			client.removeConnection("removed");
			assertEquals(-1, l_socket.getInputStream().read());
			assertFalse(Arrays.asList(client.getConnectionNameList()).contains("removed"));
			// Three reconnect intervals, 1500 ms, without a new connection show that the client
			// has stopped retrying.
			l_server.setSoTimeout(3 * RECONNECT_INTERVAL);
			try {
				l_server.accept().close();
				fail("a removed connection was reconnected");
			} catch (SocketTimeoutException e) {
			}
			try {
				client.checkConnection("removed");
				fail("a removed connection is still known");
			} catch (ConnectionInfoNotFoundException e) {
			}
		}
	}

	@Test
	public void anIdleConnectionSendsAHeartbeat() throws Exception {
		try (ServerSocket l_server = new ServerSocket(0); Socket l_socket = connect(l_server, "idle")) {
			long l_start = System.currentTimeMillis();
			// The heartbeat is expected only after more than 15 seconds of silence; the 25-second
			// read timeout bounds the wait.
			l_socket.setSoTimeout(25000);
			assertEquals(HEARTBEAT, read(l_socket)[0]);
			assertTrue(System.currentTimeMillis() - l_start > 15000);
			client.removeConnection("idle");
		}
	}
}
