/*
 * Client-side operations on named outbound connections: register a target with its callback,
 * remove it, reconnect it, or reset it.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.DSC.ISocketCallbackEvent;

import java.io.IOException;

public interface IClientSocketHandler extends ISocketHandler {
	
	public void addConnection(String p_connectionName,  String p_address, int p_port, ISocketCallbackEvent p_socketCallbackEvent) throws IOException;
	
	public void removeConnection(String p_connectionName);
		
	public void reconnect(String p_connectionName);
	
	public void resetConnection(String p_connectionName) throws ConnectionInfoNotFoundException;

}
