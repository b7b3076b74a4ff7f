/*
 * Lets a DSC test play either end of a Plain connection by building and parsing frames on a raw
 * socket. Inbox turns every callback into a queued "name|message" string that the test thread
 * polls, and main is the echo server that startEchoServer launches in a child JVM.
 */
package PrireDex.PeakPerformance.DSC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: the Plain wire format over a plain socket on 127.0.0.1, a callback that records
 * what it gets, a bounded poll, and an echo server for a child JVM (main).
 */
class Peer {
	static final String PLAIN = "PrireDex.DSC.PlainProtocolAgent";
	static final String LINE_FEED = "PrireDex.DSC.LineFeedProtocolAgent";
	/**
	 * Command bytes of the Plain wire format; each one is the first byte of a frame.
	 */
	static final byte HEARTBEAT = 0x01;
	static final byte BYTE_DATA = 0x0A;
	static final byte STRING_DATA = 0x0F;
	static final byte CONNECTION_NAME = 0x14;
	static final byte ACK = 0x1E;
	static final byte REQUEST_RESEND = 0x28;

	/**
	 * Binds port 0 so the system chooses a free port, then releases it for the caller to bind.
	 */
	static int freePort() throws IOException {
		try (ServerSocket l_socket = new ServerSocket(0)) {
			return l_socket.getLocalPort();
		}
	}

	/**
	 * Polls the condition every 20 ms and fails the test once ten seconds pass without it holding.
	 */
	static void await(String p_what, Callable<Boolean> p_condition) throws Exception {
		long l_end = System.currentTimeMillis() + 10000;
		while (!p_condition.call()) {
			if (System.currentTimeMillis() > l_end) {
				fail("timed out waiting for " + p_what);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * A frame is the command byte, the data length as three big-endian bytes, then the data; "hi"
	 * under STRING_DATA becomes 0x0F, 0, 0, 2, 'h', 'i'. Only the low three bytes of the length
	 * are written, so the data must stay below 2^24 bytes.
	 */
	static void write(Socket p_socket, byte p_command, byte[] p_data) throws IOException {
		byte[] l_frame = new byte[p_data.length + 4];
		l_frame[0] = p_command;
		l_frame[1] = (byte) (p_data.length >> 16);
		l_frame[2] = (byte) (p_data.length >> 8);
		l_frame[3] = (byte) p_data.length;
		System.arraycopy(p_data, 0, l_frame, 4, p_data.length);
		OutputStream l_out = p_socket.getOutputStream();
		l_out.write(l_frame);
		l_out.flush();
	}

	/**
	 * Encodes with the platform default charset.
	 */
	static void write(Socket p_socket, byte p_command, String p_data) throws IOException {
		write(p_socket, p_command, p_data.getBytes());
	}

	/** The next frame: its command byte, then its data. */
	static byte[] read(Socket p_socket) throws IOException {
		// readFully blocks until the whole header and then the whole data have arrived, so a frame
		// split across TCP reads comes back whole; it throws EOFException if the stream ends
		// first.
		DataInputStream l_in = new DataInputStream(p_socket.getInputStream());
		byte[] l_header = new byte[4];
		l_in.readFully(l_header);
		// Masking with 0xFF makes each length byte count as unsigned; a header ending 0, 0, 2
		// gives length 2.
		int l_length = (l_header[1] & 0xFF) << 16 | (l_header[2] & 0xFF) << 8 | (l_header[3] & 0xFF);
		byte[] l_frame = new byte[l_length + 1];
		l_frame[0] = l_header[0];
		l_in.readFully(l_frame, 1, l_length);
		return l_frame;
	}

	static void expect(Socket p_socket, byte p_command, String p_data) throws IOException {
		byte[] l_frame = read(p_socket);
		assertEquals(p_command, l_frame[0]);
		assertEquals(p_data, new String(l_frame, 1, l_frame.length - 1));
	}

	/** An ACK carries 2044 empty bytes. */
	static void expectACK(Socket p_socket) throws IOException {
		byte[] l_frame = read(p_socket);
		assertEquals(ACK, l_frame[0]);
		assertEquals(2045, l_frame.length);
	}

	/**
	 * Plays a client: sends its name and waits for the ACK, with a ten-second read timeout so a
	 * missing reply fails the test instead of hanging it.
	 */
	static Socket connectNamed(int p_port, String p_name) throws IOException {
		Socket l_socket = new Socket("127.0.0.1", p_port);
		l_socket.setSoTimeout(10000);
		write(l_socket, CONNECTION_NAME, p_name);
		expectACK(l_socket);
		return l_socket;
	}

	/**
	 * Plays a server: accepts one connection, expects its name as the first frame and answers with
	 * the 2044-byte ACK.
	 */
	static Socket acceptNamed(ServerSocket p_serverSocket, String p_name) throws IOException {
		p_serverSocket.setSoTimeout(10000);
		Socket l_socket = p_serverSocket.accept();
		l_socket.setSoTimeout(10000);
		expect(l_socket, CONNECTION_NAME, p_name);
		write(l_socket, ACK, new byte[2044]);
		return l_socket;
	}

	/**
	 * Callbacks run on library threads; the blocking queue hands each message to the test thread,
	 * and byte messages take their Arrays.toString form, such as "b|[1, 2, 3]".
	 */
	static class Inbox implements ISocketCallbackEvent {
		final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<String>();

		public void onEvent(String p_connectionName, byte[] p_message) {
			messages.add(p_connectionName + "|" + Arrays.toString(p_message));
		}

		public void onEvent(String p_connectionName, String p_message) {
			messages.add(p_connectionName + "|" + p_message);
		}

		/**
		 * Waits up to ten seconds and fails the test if no message has come.
		 */
		String next() throws InterruptedException {
			String l_message = messages.poll(10, TimeUnit.SECONDS);
			assertNotNull("no message arrived", l_message);
			return l_message;
		}
	}

	static Process startEchoServer(int p_port, String p_protocolClassName) throws IOException {
		// Runs this class's main in a new JVM with the same class path, writing its output to one
		// log file per port under target so a server failure can be read after the test.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Peer.class.getName(), String.valueOf(p_port), p_protocolClassName)
				.redirectErrorStream(true).redirectOutput(new File("target/echo-server-" + p_port + ".log")).start();
	}

	/** Echo server for a child JVM: replies "re:" and the message from its callback. */
	public static void main(String[] p_args) throws Exception {
		// A LineFeed reply needs its own line feed before the peer sees it as a message; a Plain
		// frame carries its length instead.
		final String l_lineEnd = LINE_FEED.equals(p_args[1]) ? "\n" : "";
		// A one-element array lets the anonymous callback reach a server that is assigned only
		// once the constructor returns.
		final SocketCourierServer[] l_server = new SocketCourierServer[1];
		l_server[0] = new SocketCourierServer(Integer.parseInt(p_args[0]), new ISocketCallbackEvent() {
			public void onEvent(String p_connectionName, byte[] p_message) {
				try {
					// Byte messages go back unchanged; only strings get the re: prefix.
					l_server[0].send(p_connectionName, p_message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void onEvent(String p_connectionName, String p_message) {
				try {
					l_server[0].send(p_connectionName, "re:" + p_message + l_lineEnd);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "echo", p_args[1]);
	}
}
