/*
 * Contract for the byte channel under an IProtocolAgent: fixed-size or single reads, sends, close,
 * last-activity time and the underlying transport object.
 */
package PrireDex.DSC;

import java.io.IOException;
import java.net.SocketException;

public interface ITransmissionAgent {

	public byte[] read(int size, int requestTimeout) throws RequestTimeoutException, IOException, SocketException, Exception ;

	public byte[] read(int requestTimeout) throws RequestTimeoutException, IOException, SocketException, Exception ;

	public void send(byte[] data) throws IOException, Exception ;

	public void close();

	public long getLatestConnectedTime();

	public Object getTransporter();
}
