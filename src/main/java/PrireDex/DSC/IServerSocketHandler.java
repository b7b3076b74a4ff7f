package PrireDex.DSC;

import PrireDex.PeakPerformance.DSC.ISocketCallbackEvent;

/**
 * A socket handler that also listens on a port and accepts peers.
 */
public interface IServerSocketHandler extends ISocketHandler {
	/**
	 * Start Server.
	 * 
	 * @param p_portNum
	 *            server port for create socket.
	 * @param p_eventHandler
	 * @throws Exception
	 */
	public void startServer(int p_portNum, ISocketCallbackEvent p_eventHandler) throws Exception;

	/**
	 * Close Server.
	 */
	public void closeServer();

}
