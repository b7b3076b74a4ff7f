/*
 * Pairs a connection's target address with the callback that receives its events.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.DSC.ISocketCallbackEvent;

import java.net.InetSocketAddress;

public class ConnectionInfo {
	private InetSocketAddress socketAddress;
	private ISocketCallbackEvent socketCallbackEvent;
	
	
	public ConnectionInfo(String p_address,
				  int p_port,
				  ISocketCallbackEvent p_socketCallbackEvent) {
	
		// The InetSocketAddress constructor resolves the host at once; a name that does not
		// resolve leaves the address unresolved instead of throwing, and a port outside 0 to 65535
		// throws IllegalArgumentException.
		setSocketAddress(new InetSocketAddress(p_address, p_port));
		setSocketCallbackEvent(p_socketCallbackEvent);
	}
	
	public ConnectionInfo(InetSocketAddress p_socketAddress, ISocketCallbackEvent p_socketCallbackEvent){
		setSocketAddress(p_socketAddress);
		setSocketCallbackEvent(p_socketCallbackEvent);
	}
	
	public void setSocketAddress(InetSocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}
	
	public InetSocketAddress getSocketAddress() {
		return socketAddress;
	}
	
	public void setSocketCallbackEvent(ISocketCallbackEvent socketCallbackEvent) {
		this.socketCallbackEvent = socketCallbackEvent;
	}
	
	public ISocketCallbackEvent getSocketCallbackEvent() {
		return socketCallbackEvent;
	}
}
