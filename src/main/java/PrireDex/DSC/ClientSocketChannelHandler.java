package PrireDex.DSC;

import PrireDex.PeakPerformance.DSC.ISocketCallbackEvent;
import PrireDex.PeakPerformance.Utility.StringHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

/**
 * Client-side handler over non-blocking channels. The constructor starts the sustainer and
 * reconnector threads; dispatching starts only once setThreadCount is called.
 */
public class ClientSocketChannelHandler implements IClientSocketHandler {
	private Selector selector = null;
	private Map<String, SocketChannel> requestedConnections;
	
	/**
	 * Constructor
	 * @param p_reconnectCheckInterval 
	 * @throws IOException 
	 */
	public ClientSocketChannelHandler(int p_reconnectCheckInterval) throws IOException{
		requestedConnections = new HashMap<String, SocketChannel>();
		
		selector = Selector.open();
		Logger.getInstance().write("Selector opened.", (short) 10);
		
		SocketSustainer socketSustainer = new SocketSustainer();
		Thread socketSustainerThread = new Thread(socketSustainer);
		socketSustainerThread.setName("SocketSustainer");
		socketSustainerThread.start();
		Logger.getInstance().write("Socket Sustainer is running.", (short) 10);
		
		SocketReconnector socketReconnector = new SocketReconnector(this,p_reconnectCheckInterval);
		Thread socketReconnectorThread = new Thread(socketReconnector);
		socketReconnectorThread.setName("SocketReconnector");
		socketReconnectorThread.start();
		Logger.getInstance().write("Socket Reconnector is running.", (short) 10);
	}

	/**
	 * add socket connection 
	 * @param p_connectionName
	 * @param p_address
	 * @param p_port
	 * @param p_socketCallbackEvent 
	 * @throws IOException 
	 */
	@Override
	public void addConnection(String p_connectionName, String p_address, int p_port, ISocketCallbackEvent p_socketCallbackEvent) throws IOException {
		boolean l_addConnection = false;
		ConnectionInfoContainer l_connectionInfoContainer = ConnectionInfoContainer.getInstance();
		
		ConnectionInfo l_connectionInfo = l_connectionInfoContainer.getConnectionInfo(p_connectionName);
		if( l_connectionInfo == null ){
			l_addConnection = true;
		}else{			
			InetAddress l_address = l_connectionInfo.getSocketAddress().getAddress();
			// The same name with the same host, by IP or by hostname, and the same port is treated
			// as already registered, and nothing is done.
			if( l_address.getHostAddress().equals(p_address) || l_address.getHostName().equals(p_address) ){
				if( l_connectionInfo.getSocketAddress().getPort() != p_port ){
					l_addConnection = true;
				}else{
					l_addConnection = false;
				}
			}else{
				l_addConnection = true;
			}
		}
		
		if( l_addConnection ){
			l_connectionInfo = new ConnectionInfo(p_address, p_port, p_socketCallbackEvent);
			
			synchronized(l_connectionInfo){
				Logger.getInstance().write("ClientSocketChannelHandler : addConnection : Try to connect to CONNECTION NAME IS ["+p_connectionName+" ADDRESS IS ["+p_address+"] PORT IS ["+p_port+"]", (short) 20);							
				SocketChannel socketChannel = SocketChannel.open();
				socketChannel.configureBlocking(false);
				
				Socket socket = socketChannel.socket(); 
				// The timeout is set on the underlying socket for the blocking reads done through
				// it later; before the connect, since a refused connect closes the channel on the
				// selector thread.
				socket.setSoTimeout(30000);
				
				// A channel whose connect throws, e.g. for a host that doesn't resolve, is closed.
				try{
					socketChannel.connect(new InetSocketAddress(p_address, p_port));
				}catch( Exception e ){
					socketChannel.close();
					throw e;
				}
				
				// The info and the channel are recorded whether the connect is still in progress or
				// done at once. wakeup() makes the selector pick the new channel up.
				l_connectionInfoContainer.addConnectionInfo(p_connectionName, l_connectionInfo);
				
				synchronized(requestedConnections){
					requestedConnections.put(p_connectionName, socketChannel);
				}
				
				selector.wakeup();
			}
		}
	}
	
	/**
	 * check socket connection
	 * @param p_connectionName
	 * @return
	 * @throws ConnectionInfoNotFoundException
	 */
	@Override
	public boolean checkConnection(String p_connectionName) throws ConnectionInfoNotFoundException {
		return ConnectionInfoContainer.getInstance().checkConnection(p_connectionName);
	}
	
	/**
	 * get socket connection name list
	 * @return
	 */
	@Override
	public String[] getConnectionNameList(){
		return ConnectionInfoContainer.getInstance().getConnectionNameList();
	}
	
	/**
	 * remove socket connection
	 * @param p_connectionName
	 */
	@Override
	public void removeConnection(String p_connectionName) {
		ConnectionInfoContainer.getInstance().removeConnectionInfo(p_connectionName);
		// Clears the dispatcher, which exists only after setThreadCount has run.
		if( socketChannelDispatcher != null ){
			socketChannelDispatcher.clear();
		}
	}
	
	/**
	 * send data
	 * @param p_connectionName
	 * @param p_message
	 * @throws ResponseTimeoutException
	 * @throws Exception
	 */
	@Override
	public void send(String p_connectionName, String p_message) throws ResponseTimeoutException, Exception {
		IProtocolAgent l_protocolAgent = ConnectionInfoContainer.getInstance().getConnection(p_connectionName);
		l_protocolAgent.send(p_message);
	}
	
	/**
	 * send data
	 * @param p_connectionName
	 * @param p_message
	 * @throws ResponseTimeoutException
	 * @throws Exception
	 */
	@Override
	public void send(String p_connectionName, byte[] p_message) throws ResponseTimeoutException, Exception {
		IProtocolAgent l_protocolAgent = ConnectionInfoContainer.getInstance().getConnection(p_connectionName);
		l_protocolAgent.send(p_message);
	}
	
	/**
	 * send data
	 * @param p_connectionName
	 * @param p_message
	 * @param p_timeout
	 * @throws ResponseTimeoutException
	 * @throws Exception
	 */
	@Override
	public void send(String p_connectionName, String p_message, int p_timeout) throws ResponseTimeoutException, Exception{
		IProtocolAgent l_protocolAgent = ConnectionInfoContainer.getInstance().getConnection(p_connectionName);
		l_protocolAgent.send(p_message, p_timeout);
	}
	
	/**
	 * send data
	 * @param p_connectionName
	 * @param p_message
	 * @param p_timeout
	 * @throws ResponseTimeoutException
	 * @throws Exception
	 */
	@Override
	public void send(String p_connectionName, byte[] p_message, int p_timeout) throws ResponseTimeoutException, Exception{
		IProtocolAgent l_protocolAgent = ConnectionInfoContainer.getInstance().getConnection(p_connectionName);
		l_protocolAgent.send(p_message, p_timeout);
	}
	
	SocketChannelDispatcher socketChannelDispatcher = null;
	@Override
	public void setThreadCount(int p_min, int p_max){
		socketChannelDispatcher = new SocketChannelDispatcher(selector, requestedConnections, p_min, p_max);
		Thread socketChannelDispatcherThread = new Thread(socketChannelDispatcher);
		socketChannelDispatcherThread.setName("SocketChannelDispatcher");
		socketChannelDispatcherThread.start();
	}	
	
	/**
	 * reconnect
	 * @param p_connectionName
	 */
	@Override
	public synchronized void reconnect(String p_connectionName){
		// Checked once before taking the per-connection lock and again inside it, so concurrent
		// callers do not open duplicate channels.
		try{			
			if( checkConnection(p_connectionName) == true ){
				return;
			}
			
			ConnectionInfo connectionInfo = ConnectionInfoContainer.getInstance().getConnectionInfo(p_connectionName);
			
			synchronized(connectionInfo){
				if( checkConnection(p_connectionName)){
					return;
				}
				
				Logger.getInstance().write("ClientSocketChannelHandler : reconnect : Try to connect to ADDRESS IS ["+connectionInfo.getSocketAddress().getAddress()+"] PORT IS ["+connectionInfo.getSocketAddress().getPort()+"]", (short) 20);
				synchronized(requestedConnections){
					// A channel already pending for this name is left alone instead of being
					// opened twice.
					if( requestedConnections.containsKey(p_connectionName) == false ){
						SocketChannel socketChannel = SocketChannel.open();
						try{
							socketChannel.configureBlocking(false);
							socketChannel.connect(connectionInfo.getSocketAddress());
						}catch( Exception e ){
							socketChannel.close();
							throw e;
						}
						requestedConnections.put(p_connectionName, socketChannel);
	
						selector.wakeup();
					}
				}
			}
		}catch( Exception e ){
			Logger.getInstance().write("ClientSocketChannelHandler : " + StringHandler.getStackTrace(e), (short) 10);
		}
	}
	
	@Override
	public void resetConnection(String p_connectionName) throws ConnectionInfoNotFoundException{
		// Closes the current agent first; reconnect then finds no live connection and opens a new
		// channel.
		ConnectionInfoContainer.getInstance().getConnection(p_connectionName).close();
		reconnect(p_connectionName);
	}
}
