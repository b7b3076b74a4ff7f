/*
 * Accepts blocking client sockets on a port in a loop and, for each one, builds a blocking
 * transmission agent and a protocol agent, records the connection under its remote address string
 * and hands the agent to a read worker. Workers come from a pool using an exclusive control
 * service. closeServer and run cooperate through the closeSockets flag: closing the server socket
 * makes accept fail, and run then closes every recorded connection.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.DSC.ISocketCallbackEvent;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Thread.IWorkerFactory;
import PrireDex.PeakPerformance.Utility.Thread.WorkerThreadPool;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketDispatcher implements Runnable {
    /**
     * Upper bound handed to the worker pool, whose lower bound is 0.
     */
    private final int MAX_THREAD_COUNT = 10000;
    private ServerSocket serverSocket = null;
    private WorkerThreadPool workerThreadPool = null;
    private ISocketCallbackEvent socketCallbackEvent = null;
    /**
     * Volatile because closeServer sets it on the caller's thread while run() reads it on the
     * accept thread.
     */
    private volatile boolean closeSockets = false;

    public SocketDispatcher(int p_port, ISocketCallbackEvent p_socketCallbackEvent) throws IOException, Exception {
        this.socketCallbackEvent = p_socketCallbackEvent;

        ControlWorkerServiceFactory controlWorkerServiceFactory = new ControlWorkerServiceFactory();
        IControlWorkerService workerService = controlWorkerServiceFactory.getControlWorkerService(ControlWorkerType.ExclusiveWorkerService);

        IWorkerFactory workerFactory = new ReadWorkerFactory();
        workerThreadPool = new WorkerThreadPool(workerFactory, workerService,0, MAX_THREAD_COUNT);
        serverSocket = new ServerSocket(p_port);
    }

    public void closeServer() {
        try {
            // The flag is set before closing so that, when accept() fails in run(), the failure is
            // already marked as a requested shutdown.
            closeSockets = true;
            serverSocket.close();
        } catch (IOException ie) {
            Logger.getInstance().write(StringHandler.getStackTrace(ie), (short) 10);
        }
    }

    public void run() {
        try {
            while (true) {
                // Blocks until a client connects; closing the server socket makes it throw, which
                // ends the loop.
                Socket socket = serverSocket.accept();
                Logger.getInstance().write("ServerSocket accepted a new client.", (short) 10);

                TransmissionAgentFactory transmissionAgentFactory = new TransmissionAgentFactory();
                ITransmissionAgent transmissionAgent = transmissionAgentFactory.getTransmissionAgent(socket);

                ProtocolAgentFactory protocolAgentFactory = new ProtocolAgentFactory();
                IProtocolAgent protocolAgent = protocolAgentFactory.getProtocolAgent();

                protocolAgent.setTransmissionAgent(transmissionAgent);
                protocolAgent.setSocketCallbackEvent(socketCallbackEvent);
                // The connection is keyed by Socket.getRemoteSocketAddress().toString(), and the
                // agent gets the same string as its name.
                ConnectionInfoContainer.getInstance().addConnection(socket.getRemoteSocketAddress().toString(), socket, protocolAgent);
                protocolAgent.setConnectionName(socket.getRemoteSocketAddress().toString());

                ReadWorker worker = (ReadWorker) workerThreadPool.getWorkerThread();

                synchronized (worker) {
                    worker.setProtocolAgent(protocolAgent);
                    worker.notifyAll();
                }
            }
        } catch (IOException e) {
            // Any IOException from accept ends run(); the open connections are closed only when
            // closeServer caused it.
            Logger.getInstance().write(StringHandler.getStackTrace(e), (short) 10);

            // The server socket was closed on purpose: close all open connections too
            if(closeSockets) {
                IProtocolAgent l_protocolAgent = null;
                String[] l_connectionNameList = ConnectionInfoContainer.getInstance().getConnectionNameList();
                // A failure on one connection is swallowed so the rest are still closed.
                for(String connectionName : l_connectionNameList) {
                    try {
                        l_protocolAgent = ConnectionInfoContainer.getInstance().getConnection(connectionName);
                        l_protocolAgent.close();
                    } catch(Exception ce) {
                    }
                }
                closeSockets = false;
            }
        }
    }
}
