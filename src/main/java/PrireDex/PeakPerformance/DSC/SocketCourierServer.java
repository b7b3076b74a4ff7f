/*
 * Wraps a server socket handler. The constructor sets the logger name and protocol class name,
 * gets the handler from SocketHandlerFactory with a fixed interval of 3000 and starts it on the
 * given port with the callback, so the server is already started when construction returns.
 * Listing connections and sending by connection name are then forwarded to the handler, and close
 * asks it to close the server.
 */
package PrireDex.PeakPerformance.DSC;

import PrireDex.DSC.Config;
import PrireDex.DSC.IServerSocketHandler;
import PrireDex.DSC.Logger;
import PrireDex.DSC.ResponseTimeoutException;
import PrireDex.DSC.SocketCourierType;
import PrireDex.DSC.SocketHandlerFactory;

public class SocketCourierServer {

	IServerSocketHandler socketHandler = null;
	
	public SocketCourierServer(int p_port, ISocketCallbackEvent p_callbackEvent, String p_loggerName, String p_protocolClassName) throws Exception{
		Logger.setLoggerName(p_loggerName);
		Config.getInstance().setProtocolClassName(p_protocolClassName);
		
		SocketHandlerFactory socketHandlerFactory = new SocketHandlerFactory();
		// The cast fails with ClassCastException if the factory returns a handler that is not an
		// IServerSocketHandler.
		socketHandler = (IServerSocketHandler) socketHandlerFactory.getSocketHandler(SocketCourierType.ServerSocketHandler, 3000);
		
		// Any failure in these steps, including in startServer, propagates as the declared
		// Exception and no object is returned.
		socketHandler.startServer(p_port, p_callbackEvent);
	}
	
	/**
	 * Starts the server as the constructor above does, then hands the thread counts to the handler.
	 */
	public SocketCourierServer(int p_minThread, int p_maxThread, int p_port, ISocketCallbackEvent p_callbackEvent,  String p_loggerName, String p_protocolClassName) throws Exception{
		this(p_port, p_callbackEvent, p_loggerName, p_protocolClassName);
		// Thread counts reach the handler only after startServer has already run in the delegated
		// constructor.
		socketHandler.setThreadCount(p_minThread, p_maxThread);
	}
	

	/**
	 * Unlike the client, this list comes from the handler itself.
	 */
	public String[] getConnectionNameList() {
		return socketHandler.getConnectionNameList();
	}
	
	public void send(String p_connectionName, String p_message) throws ResponseTimeoutException, Exception {
		socketHandler.send(p_connectionName, p_message);
	}
	
	public void send(String p_connectionName, byte[] p_message) throws ResponseTimeoutException, Exception {
		socketHandler.send(p_connectionName, p_message);
	}
	
	public void send(String p_connectionName, String p_message, int p_timeout) throws ResponseTimeoutException, Exception {
		socketHandler.send(p_connectionName, p_message, p_timeout);
	}

	public void send(String p_connectionName, byte[] p_message, int p_timeout) throws ResponseTimeoutException, Exception {
		socketHandler.send(p_connectionName, p_message, p_timeout);
	}
	
	public void setLoggerName(String p_loggerName) {
		Logger.setLoggerName(p_loggerName);
	}
	
	/**
	 * Closes the server through the handler.
	 */
	public void close() {
		socketHandler.closeServer();
	}
	
}
