/*
 * Contract for a per-connection agent that turns bytes moved by an ITransmissionAgent into
 * messages and back: receive pulls input and passes finished messages to the ISocketCallbackEvent,
 * the send overloads write data, and close ends the connection.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.DSC.ISocketCallbackEvent;

import java.io.IOException;
import java.net.SocketException;

public interface IProtocolAgent {

	/**
	 * In LineFeedProtocolAgent, receive, send and close all use this agent, so it is set first.
	 */
	public void setTransmissionAgent(ITransmissionAgent p_transmissionAgent);

	public long getLatestConnectedTime();

	public void receive() throws RequestTimeoutException, SocketException, IOException, Exception ;

	public void send(byte[] p_data) throws ResponseTimeoutException, Exception;

	public void send(String p_data) throws ResponseTimeoutException, Exception;

	public void send(byte[] p_data, int p_timeout) throws ResponseTimeoutException, Exception;

	public void send(String p_data, int p_timeout) throws ResponseTimeoutException, Exception;

	public void setSocketCallbackEvent(ISocketCallbackEvent p_socketCallbackEvent);

	public void sendConnectionName(String p_connectionName);

	public void sendHeartbeat();

	public void close();

	public String getConnectionName();

	public void setConnectionName(String p_connectionName);

	public Object getTransporter();

}
