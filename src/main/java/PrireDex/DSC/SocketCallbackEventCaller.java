/*
 * Delivers one received payload to the callback on its own thread. The constructor used decides
 * whether the byte or the string field is set, and run() calls the matching onEvent overload.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.DSC.ISocketCallbackEvent;

public class SocketCallbackEventCaller implements Runnable {
	private String connectionName;
	private byte[] byteData;
	private String stringData;
	private ISocketCallbackEvent socketCallbackEvent;

	public SocketCallbackEventCaller(String p_connectionName, byte[] p_byteData,
			ISocketCallbackEvent p_socketCallbackEvent) {

		this.connectionName = p_connectionName;
		this.byteData = p_byteData;
		this.socketCallbackEvent = p_socketCallbackEvent;
	}

	public SocketCallbackEventCaller(String p_connectionName, String p_stringData,
			ISocketCallbackEvent p_socketCallbackEvent) {

		this.connectionName = p_connectionName;
		this.stringData = p_stringData;
		this.socketCallbackEvent = p_socketCallbackEvent;
	}

	public void run() {
		// The string constructor given a null string would fall through to the byte overload with
		// null data.
		if (this.stringData == null) {
			this.socketCallbackEvent.onEvent(this.connectionName, this.byteData);
		} else {
			this.socketCallbackEvent.onEvent(this.connectionName, this.stringData);
		}
	}

}
