/*
 * A short example of the library, run against the built classes:
 *   java -cp target/classes example/CourierExample.java server PORT
 *   java -cp target/classes example/CourierExample.java client HOST PORT
 * The server prints each message with its connection name and replies from the callback; the
 * client sends each line of standard input and prints each reply. The library logs to standard
 * output too, under the logger name "example".
 */
import PrireDex.PeakPerformance.DSC.ISocketCallbackEvent;
import PrireDex.PeakPerformance.DSC.SocketCourierClient;
import PrireDex.PeakPerformance.DSC.SocketCourierServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CourierExample {
	private static final String PROTOCOL = "PrireDex.DSC.PlainProtocolAgent";
	/**
	 * Kept in a field so the anonymous callback can reply through it; it is null until the
	 * constructor returns.
	 */
	private static SocketCourierServer server = null;

	public static void main(String[] p_args) throws Exception {
		if (p_args[0].equals("server")) {
			server = new SocketCourierServer(Integer.parseInt(p_args[1]), new ISocketCallbackEvent() {
				public void onEvent(String p_connectionName, byte[] p_message) {
					// Byte messages are decoded with the platform charset and handled as text.
					onEvent(p_connectionName, new String(p_message));
				}

				public void onEvent(String p_connectionName, String p_message) {
					System.out.println(p_connectionName + " says: " + p_message);
					try {
						// The reply goes back to the sender by its connection name, and a failed
						// reply is printed rather than thrown into the library.
						server.send(p_connectionName, "got '" + p_message + "'");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, "example", PROTOCOL);
			System.out.println("Listening on port " + p_args[1]);
		} else {
			String l_name = "example-client";
			SocketCourierClient l_client = new SocketCourierClient("example", PROTOCOL);
			l_client.addConnection(l_name, p_args[1], Integer.parseInt(p_args[2]), new ISocketCallbackEvent() {
				public void onEvent(String p_connectionName, byte[] p_message) {
					onEvent(p_connectionName, new String(p_message));
				}

				public void onEvent(String p_connectionName, String p_message) {
					System.out.println("reply: " + p_message);
				}
			});

			// Polls every 100 ms with no time limit, so a host that never accepts keeps the client
			// waiting here.
			while (!l_client.checkConnection(l_name)) {
				Thread.sleep(100);
			}
			System.out.println("Connected. Type lines to send; end the input with Ctrl-D.");

			BufferedReader l_reader = new BufferedReader(new InputStreamReader(System.in));
			String l_line;
			while ((l_line = l_reader.readLine()) != null) {
				// Lines go out one at a time, because send returns only once the line is ACKed.
				l_client.send(l_name, l_line);
			}

			// The last reply comes after the ACK that ends send; give it a moment, then stop the
			// library's threads, which are not daemons.
			Thread.sleep(1000);
			System.exit(0);
		}
	}
}
