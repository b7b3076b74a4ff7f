package PrireDex.DSC;

import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry keyed by connection name and by transporter. "Created" holds every live agent.
 * "Available" holds the agents not currently checked out by a worker. connectionInfoList holds
 * configured targets, whether they are connected or not.
 */
public class ConnectionInfoContainer {
	private HashMap<String, IProtocolAgent> connectionNameList = new HashMap<String, IProtocolAgent>();
	private HashMap<Object, IProtocolAgent> connectionListCreated = new HashMap<Object, IProtocolAgent>();
	private HashMap<Object, IProtocolAgent> connectionListAvailable = new HashMap<Object, IProtocolAgent>();
	
	private HashMap<String, ConnectionInfo> connectionInfoList = new HashMap<String, ConnectionInfo>();
	private Object lockObject = new Object();
	
	private static ConnectionInfoContainer connectionInfoContainer = new ConnectionInfoContainer();
	
	private ConnectionInfoContainer() { }
	
	public static ConnectionInfoContainer getInstance(){
		return connectionInfoContainer;
	}
	
	/**
	 * add channel
	 * @param p_connectionName
	 * @param p_transporter
	 * @param p_protocolAgent
	 */
	public void addConnection(String p_connectionName, Object p_transporter, IProtocolAgent p_protocolAgent){
		synchronized(lockObject){
			// An agent already bound to this name is closed before the new one replaces it.
			if( connectionNameList.containsKey(p_connectionName) ){
				IProtocolAgent l_protocolAgent = connectionNameList.get(p_connectionName);
				l_protocolAgent.close();
			}
			
			// An agent can be bound to only one name, so a previous name for the same agent is
			// removed first.
			if(connectionNameList.containsValue(p_protocolAgent)){
				for ( Map.Entry<String, IProtocolAgent> entry : connectionNameList.entrySet()) {
					if(entry.getValue().equals(p_protocolAgent)){
						connectionNameList.remove(entry.getKey());
						break;
					}
				}
			}
			connectionNameList.put(p_connectionName, p_protocolAgent);
			connectionListCreated.put(p_transporter, p_protocolAgent);
			connectionListAvailable.put(p_transporter, p_protocolAgent);
		}
	}
	
	/**
	 * get protocol agent
	 * @param p_socketChannel
	 * @return
	 */
	public IProtocolAgent pickConnection(SocketChannel p_socketChannel){
		IProtocolAgent l_result = null;
		
		synchronized(lockObject){
			// Removing the agent checks it out, so a second caller gets null until putConnection
			// returns it.
			l_result = connectionListAvailable.remove(p_socketChannel);
		}
		
		return l_result;
	}
	
	/**
	 * return protocol agent
	 * @param p_socketChannel
	 * @param p_protocolAgent
	 */
	public void putConnection(SocketChannel p_socketChannel, IProtocolAgent p_protocolAgent){
		// Only transporters that are still registered are made available again, so a removed
		// connection is not revived; checked under the lock, so no removal slips in between.
		synchronized(lockObject){
			if( connectionListCreated.containsKey(p_socketChannel) == true ){
				connectionListAvailable.put(p_socketChannel, p_protocolAgent);
			}
		}
	}
	
	/**
	 * get protocol agent
	 * @param p_socket
	 * @return
	 */
	public IProtocolAgent pickConnection(Socket p_socket){
		IProtocolAgent l_result = null;
		
		synchronized(lockObject){
			l_result = connectionListAvailable.remove(p_socket);	
		}
		
		return l_result;
	}
	/**
	 * return protocol agent
	 * @param p_socket
	 * @param p_protocolAgent
	 */
	public void putConnection(Socket p_socket, IProtocolAgent p_protocolAgent){
		synchronized(lockObject){
			if( connectionListCreated.containsKey(p_socket) == true ){
				connectionListAvailable.put(p_socket, p_protocolAgent);
			}
		}
	}
	
	/**
	 * return protocol agent
	 * @param p_transporter
	 * @param p_protocolAgent
	 */
	public void putConnection(Object p_transporter, IProtocolAgent p_protocolAgent){
		synchronized(lockObject){
			if( connectionListCreated.containsKey(p_transporter) == true ){
				connectionListAvailable.put(p_transporter, p_protocolAgent);
			}
		}
	}
	
	/**
	 * get protocol agent using connection name
	 * @param p_connectionName
	 * @return
	 * @throws ConnectionInfoNotFoundException
	 */
	public IProtocolAgent getConnection(String p_connectionName) throws ConnectionInfoNotFoundException{
		if( connectionNameList.containsKey(p_connectionName) == false ){
			throw new ConnectionInfoNotFoundException();
		}
		return connectionNameList.get(p_connectionName);
	}
	
	/**
	 * remove connection
	 * @param p_connectionName
	 */
	public void removeConnection(String p_connectionName){
		synchronized(lockObject){
			connectionNameList.remove(p_connectionName);
		}
	}
	
	/**
	 * remove connection
	 * @param p_transporter
	 */
	public void removeConnection(Object p_transporter){
		synchronized(lockObject){
			connectionListAvailable.remove(p_transporter);
			connectionListCreated.remove(p_transporter);
		}
	}
	
	/**
	 * get connection list
	 * @return
	 */
	public String[] getConnectionNameList(){
		synchronized(lockObject){
			return connectionNameList.keySet().toArray(new String[0]);
		}
	}
	
	/**
	 * add connection info
	 * @param p_connectionName
	 * @param p_connectionInfo
	 */
	public void addConnectionInfo(String p_connectionName, ConnectionInfo p_connectionInfo){
		synchronized(lockObject){
			// Re-registering a name replaces its target and closes the agent for the old target.
			if( connectionInfoList.containsKey(p_connectionName) ){
				connectionInfoList.put(p_connectionName, p_connectionInfo);
				
				// Closed while the name still maps to it: the agent's close removes it by that name.
				IProtocolAgent l_protocolAgent = connectionNameList.get(p_connectionName);
				if( l_protocolAgent != null ){
					l_protocolAgent.close();
				}
			}else{
				connectionInfoList.put(p_connectionName, p_connectionInfo);
			}
		}
	}
	
	/**
	 * get connection info
	 * @param p_connectionName
	 * @return
	 */
	public ConnectionInfo getConnectionInfo(String p_connectionName){
		return connectionInfoList.get(p_connectionName);
	}
	
	/**
	 * remove connection info
	 * @param p_connectionName
	 */
	public void removeConnectionInfo(String p_connectionName){
		synchronized(lockObject){
			if( connectionNameList.containsKey(p_connectionName) ){
				connectionNameList.get(p_connectionName).close();
				connectionNameList.remove(p_connectionName);
			}
			
			connectionInfoList.remove(p_connectionName);
		}
	}
	
	/**
	 * get disconnected connection array
	 * @return
	 */
	public String[] getDisconnectedList(){
		// A name counts as disconnected when it has connection info but no bound agent. Returns
		// null rather than an empty array when none are found.
		ArrayList<String> disconnectedList = new ArrayList<String>();
		synchronized(lockObject){
			for( String connName : connectionInfoList.keySet() ){
				if( connectionNameList.containsKey(connName) == false ){
					disconnectedList.add(connName);		
				}
			}
		}
		
		if( disconnectedList.size() > 0 ){
			return disconnectedList.toArray(new String[0]);
		}
		
		return null;
	}
	
	/**
	 * check connection
	 * @param p_connectionName
	 * @return
	 * @throws ConnectionInfoNotFoundException
	 */
	public boolean checkConnection(String p_connectionName) throws ConnectionInfoNotFoundException{
		Logger.getInstance().write("ConnectionInfoContainer : checkConnection Start. "+p_connectionName, (short) 10);
		synchronized(lockObject){
			if( connectionInfoList.containsKey(p_connectionName) == false ){
				throw new ConnectionInfoNotFoundException();
			}
			
			Logger.getInstance().write("ConnectionInfoContainer : checkConnection Started. "+p_connectionName, (short) 10);
			
			// Connected means that some created agent reports this connection name.
			for( Map.Entry<Object, IProtocolAgent> l_conn : connectionListCreated.entrySet() ){
				if( l_conn.getValue().getConnectionName().equals(p_connectionName) ){
					return true;
				}
			}
			
			Logger.getInstance().write("ConnectionInfoContainer : checkConnection Finish. "+p_connectionName, (short) 10);
		}
		return false;
	}
}
