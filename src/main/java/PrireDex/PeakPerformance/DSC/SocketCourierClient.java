/*
 * Wraps a client socket handler obtained from SocketHandlerFactory. Every constructor funnels into
 * initialize, which sets the logger name and protocol class name, builds the handler with the
 * reconnect check interval and gives it the thread counts. Adding, checking, resetting and
 * removing named connections, and sending to them, are forwarded to that handler by connection
 * name. The connection name list is the exception: it is read from the ConnectionInfoContainer
 * instance instead. The handler field is null until initialize has finished.
 */
package PrireDex.PeakPerformance.DSC;

import PrireDex.DSC.Config;
import PrireDex.DSC.ConnectionInfoContainer;
import PrireDex.DSC.ConnectionInfoNotFoundException;
import PrireDex.DSC.IClientSocketHandler;
import PrireDex.DSC.Logger;
import PrireDex.DSC.ResponseTimeoutException;
import PrireDex.DSC.SocketCourierType;
import PrireDex.DSC.SocketHandlerFactory;

import java.io.IOException;

public class SocketCourierClient {

	/**
	 * Assigned once in initialize; all connection and send methods dereference it without a null
	 * check.
	 */
	IClientSocketHandler clientSocketHandler = null;
	
	/**
	 * One read thread (min 1, max 1) and the default reconnect check interval of 3000.
	 */
	public SocketCourierClient(String p_loggerName, String p_protocolClassName) throws IOException {
		initialize(1, 1, p_loggerName, p_protocolClassName, 3000);
	}
	
	// Uses a default reconnect check interval of 3000
	public SocketCourierClient(int p_minThread, int p_maxThread, String p_loggerName, String p_protocolClassName) throws IOException {
		initialize(p_minThread, p_maxThread, p_loggerName, p_protocolClassName, 3000);
	}
	
	public SocketCourierClient(int p_minThread, int p_maxThread, String p_loggerName, String p_protocolClassName, int p_reconnectCheckInterval) throws IOException {
		initialize(p_minThread, p_maxThread, p_loggerName, p_protocolClassName, p_reconnectCheckInterval);
	}
	
	/**
	 * Logger name and protocol class name are set before the factory is asked for the handler, and
	 * the thread counts are set only after the handler exists.
	 */
	private void initialize(int p_minThread, int p_maxThread, String p_loggerName, String p_protocolClassName, int p_reconnectCheckInterval) throws IOException {
		Logger.setLoggerName(p_loggerName);
		Config.getInstance().setProtocolClassName(p_protocolClassName);
		
		SocketHandlerFactory socketHandlerFactory = new SocketHandlerFactory();
		// The factory result is cast, so a handler that is not an IClientSocketHandler fails here
		// with ClassCastException before any thread count is set.
		clientSocketHandler = (IClientSocketHandler) socketHandlerFactory.getSocketHandler(SocketCourierType.ClientSocketChannelHandler, p_reconnectCheckInterval);
		
		clientSocketHandler.setThreadCount(p_minThread, p_maxThread);
	}
	
	public void addConnection(String p_connectionName, String p_address, int p_port, ISocketCallbackEvent p_callbackEvent) throws IOException {
		clientSocketHandler.addConnection(p_connectionName, p_address, p_port, p_callbackEvent);
	}
	
	/**
	 * Declares ConnectionInfoNotFoundException, the exception resetConnection also declares for a
	 * connection name.
	 */
	public boolean checkConnection(String p_connectionName)  throws ConnectionInfoNotFoundException {
		return clientSocketHandler.checkConnection(p_connectionName);
	}
	
	/**
	 * Reads from ConnectionInfoContainer.getInstance() rather than from the handler, unlike every
	 * other method here.
	 */
	public String[] getConnectionNameList() {
		return ConnectionInfoContainer.getInstance().getConnectionNameList();
	}
	
	public void removeConnection(String p_connectionName) {
		clientSocketHandler.removeConnection(p_connectionName);
	}
	
	public void send(String p_connectionName, String p_message) throws ResponseTimeoutException, Exception {
		clientSocketHandler.send(p_connectionName, p_message);
	}
	
	public void send(String p_connectionName, byte[] p_message) throws ResponseTimeoutException, Exception {
		clientSocketHandler.send(p_connectionName, p_message);
	}
	
	/**
	 * The timed overloads differ from the two-argument ones only in passing p_timeout on to the
	 * handler.
	 */
	public void send(String p_connectionName, String p_message, int p_timeout) throws ResponseTimeoutException, Exception {
		clientSocketHandler.send(p_connectionName, p_message, p_timeout);
	}
	
	public void send(String p_connectionName, byte[] p_message, int p_timeout) throws ResponseTimeoutException, Exception {
		clientSocketHandler.send(p_connectionName, p_message, p_timeout);
	}
	
	public void setLoggerName(String p_loggerName) {
		Logger.setLoggerName(p_loggerName);
	}
	
	public void resetConnection(String p_connectionName) throws ConnectionInfoNotFoundException {
		clientSocketHandler.resetConnection(p_connectionName);
	}
}
