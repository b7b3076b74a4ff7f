/*
 * Starts a SocketDispatcher on its own named thread for the given port and callback. Sends look up
 * the named connection's agent in ConnectionInfoContainer on every call and block until that agent
 * gets its ACK. Connection names come straight from that registry.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.DSC.ISocketCallbackEvent;

import java.io.IOException;

/*
 IServerSocketHandler를 구현하여 SocketDispatcher로 클라이언트의 접속을 받아들이고
 접속된 연결의 IProtocolAgent를 통해 데이터를 전송한다.
 */
public class ServerSocketHandler implements IServerSocketHandler {
    private SocketDispatcher socketDispatcher = null;

    public boolean checkConnection(String p_connectionName) {
        // Returns true for any name without checking the registry.
        return true;
    }

    public String[] getConnectionNameList() {
        return ConnectionInfoContainer.getInstance().getConnectionNameList();
    }

    public void send(String p_connectionName, String p_message) throws ResponseTimeoutException, Exception {
        // The agent is looked up on each call, so a send always uses the agent registered under
        // that name at that moment.
        ConnectionInfoContainer.getInstance().getConnection(p_connectionName).send(p_message);
    }

    public void send(String p_connectionName, byte[] p_message) throws ResponseTimeoutException,Exception {
        ConnectionInfoContainer.getInstance().getConnection(p_connectionName).send(p_message);
    }

    public void send(String p_connectionName, String p_message, int p_timeout) throws ResponseTimeoutException, Exception {
        ConnectionInfoContainer.getInstance().getConnection(p_connectionName).send(p_message, p_timeout);
    }

    public void send(String p_connectionName, byte[] p_message, int p_timeout) throws ResponseTimeoutException,Exception {
        ConnectionInfoContainer.getInstance().getConnection(p_connectionName).send(p_message, p_timeout);
    }

    /**
     * Ignores both arguments.
     */
    public void setThreadCount(int p_min, int p_max) {

    }

    public void startServer(int p_port, ISocketCallbackEvent p_socketCallbackEvent) throws Exception {
        try {
            // An IOException and any other exception from creating the dispatcher are both wrapped
            // with the same message.
            socketDispatcher = new SocketDispatcher(p_port, p_socketCallbackEvent);
            Thread socketServer = new Thread(socketDispatcher);
            socketServer.setName("SocketDispatcher");
            socketServer.start();

            Logger.getInstance().write("ServerSocket is started.", (short) 10);
        } catch (IOException ioe) {
            throw new Exception("Failed to start server.", ioe);
        } catch (Exception e) {
            throw new Exception("Failed to start server.", e);
        }
    }

    public void closeServer() {
        // Calling this before startServer does nothing.
        if (socketDispatcher != null) {
            socketDispatcher.closeServer();
        }
    }
}
