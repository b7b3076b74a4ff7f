/*
 * Chooses the agent by argument type: a blocking Socket gets a BIOTransmissionAgent and a
 * SocketChannel gets an NIOTransmissionAgent.
 */
package PrireDex.DSC;

import java.net.Socket;
import java.nio.channels.SocketChannel;

public class TransmissionAgentFactory {
	public ITransmissionAgent getTransmissionAgent(Socket p_socket) {
		return new BIOTransmissionAgent(p_socket);
	}

	public ITransmissionAgent getTransmissionAgent(SocketChannel p_socketChannel) {
		return new NIOTransmissionAgent(p_socketChannel);
	}
}
