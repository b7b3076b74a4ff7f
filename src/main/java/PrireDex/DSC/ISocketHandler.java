package PrireDex.DSC;

/**
 * Operations addressed to a peer by its connection name rather than by socket.
 */
public interface ISocketHandler {

	/**
	 * Check whether socket connection is connected or not.
	 * 
	 * @param p_connectionName
	 * @return true : connected, false : disconnected
	 * @throws ConnectionInfoNotFoundException
	 */
	public boolean checkConnection(String p_connectionName) throws ConnectionInfoNotFoundException;

	/**
	 * Get All Connection Name List.
	 */
	public String[] getConnectionNameList();

	/**
	 * Send String Data to peer.
	 * 
	 * @param p_connectionName
	 * @param p_data
	 * @throws ResponseTimeoutException
	 * @throws Exception
	 */
	public void send(String p_connectionName, String p_data) throws ResponseTimeoutException, Exception;

	/**
	 * Send byte[] Data to peer.
	 * 
	 * @param p_connectionName
	 * @param p_data
	 * @throws ResponseTimeoutException
	 * @throws Exception
	 */
	public void send(String p_connectionName, byte[] p_data) throws ResponseTimeoutException, Exception;

	/**
	 * Send String Data to peer.
	 * 
	 * @param p_connectionName
	 * @param p_data
	 * @param p_timeout
	 * @throws ResponseTimeoutException
	 * @throws Exception
	 */
	public void send(String p_connectionName, String p_data, int p_timeout) throws ResponseTimeoutException, Exception;

	/**
	 * Send byte[] Data to peer.
	 * 
	 * @param p_connectionName
	 * @param p_data
	 * @param p_timeout
	 * @throws ResponseTimeoutException
	 * @throws Exception
	 */
	public void send(String p_connectionName, byte[] p_data, int p_timeout)
			throws ResponseTimeoutException, Exception;

	/**
	 * Set client thread count.
	 * 
	 * @param p_defaultThreadCount
	 * @param p_maxThreadCount
	 */
	public void setThreadCount(int p_defaultThreadCount, int p_maxThreadCount);

}
