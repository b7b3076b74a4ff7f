/*
 * Callback interface passed to client connections and to the server, taking a connection name plus
 * a byte or text message.
 */
package PrireDex.PeakPerformance.DSC;

public interface ISocketCallbackEvent {
	public void onEvent(String connectionName, byte[] message);
	public void onEvent(String connectionName, String message);
}
