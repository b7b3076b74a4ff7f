/*
 * Runs a selector loop for outgoing non-blocking connections: channels placed by name in the
 * shared requestedConnections map are registered for OP_CONNECT, completed connects are turned
 * into protocol agents and switched to OP_READ, and readable channels are handed to pooled read
 * workers. registeredConnections carries each channel's name from the request step to
 * registerConnection, and lastRegisteredConnections keeps the newest channel for each name. A
 * daemon thread started by the constructor drains a queue that registerConnection fills and sends
 * each new connection's name through its agent. run() catches and logs exceptions from each pass,
 * continues, and periodically logs its counters.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Thread.IWorkerFactory;
import PrireDex.PeakPerformance.Utility.Thread.WorkerThreadPool;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class SocketChannelDispatcher implements Runnable {
    private WorkerThreadPool workerThreadPool;
    private Selector selector;
    /**
     * Supplied by the caller and shared with it; run() reads and clears it while holding its
     * monitor, so additions made under the same lock cannot interleave with a drain.
     */
    private Map<String, SocketChannel> requestedConnections;
    /**
     * Holds a channel's connection name from the moment it is registered for OP_CONNECT until
     * registerConnection removes the entry and uses the name.
     */
    private Map<SocketChannel, String> registeredConnections;
    /**
     * Newest channel requested for each name; a later request for the same name closes the channel
     * stored here.
     */
    private Map<String, SocketChannel> lastRegisteredConnections;
    /**
     * Filled by registerConnection on the selector thread and emptied by the SendConnection
     * thread; both sides lock the list around add and removeFirst.
     */
    private LinkedList<SendConnectionInfo> sendConnectionInfo = new LinkedList<SendConnectionInfo>();

    public SocketChannelDispatcher(Selector p_selector, Map<String, SocketChannel> p_requestedConnections, int p_minThread, int p_maxThread) {
        requestedConnections = p_requestedConnections;
        registeredConnections = new HashMap<SocketChannel, String>();
        lastRegisteredConnections = new HashMap<String, SocketChannel>();
        selector = p_selector;
        // The buffer pool is sized to the maximum worker count, so that each read worker can hold
        // one buffer at a time.
        ByteBufferPool.getInstance().initialize(p_maxThread);
        ControlWorkerServiceFactory controlWorkerServiceFactory = new ControlWorkerServiceFactory();
        IControlWorkerService controlWorkerService = controlWorkerServiceFactory.getControlWorkerService(ControlWorkerType.SharedWorkerService);

        IWorkerFactory readWorkerFactory = new ReadWorkerFactory();
        workerThreadPool = new WorkerThreadPool(readWorkerFactory, controlWorkerService, p_minThread, p_maxThread);

        final Thread sendConnection = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true) {
                    try {
                        // Takes at most one queued entry per pass, so with the one-second sleep
                        // below names go out at one per second; if sendConnectionName throws, the
                        // entry is already removed from the queue, so the failure is logged and
                        // that name is not sent again.
                        if (sendConnectionInfo.size() > 0) {
                            SendConnectionInfo l_connectionInfo = null;
                            synchronized (sendConnectionInfo) {
                                l_connectionInfo = sendConnectionInfo.removeFirst();
                            }

                            IProtocolAgent protocolAgent = l_connectionInfo.getProtocolAgent();
                            protocolAgent.sendConnectionName(l_connectionInfo.getConnectionName());
                        }
                    } catch(Exception e) {
                        Logger.getInstance().write("SocketChannelDispatcher\tSendConnection.run()\t" + StringHandler.getStackTrace(e), (short) 10);
                    } finally {
                        try {
                            // The sleep sits in finally so the thread also pauses after a failure
                            // instead of spinning.
                            Thread.sleep(1 * 1000);
                        } catch(Exception e){}
                    }
                }
            }
        });

        sendConnection.setName("SocketChannelDispatcher.SendConnection");
        // Marked daemon so this endless loop does not keep the JVM alive on its own.
        sendConnection.setDaemon(true);
        sendConnection.start();
    }

    /**
     * Each pass waits for selector events, dispatches the selected keys, then registers any
     * requested connections; the local counters only feed the statistics log line.
     */
    public void run() {
        long l_totalReceive = 0;
        long l_totalNext = 0;
        long l_totalNotValid = 0;
        long l_totalConnectable = 0;
        long l_totalRequestConnection = 0;
        // Ceiling for l_totalNext; once it is passed, the finally block logs the counters one more
        // time and zeroes them all.
        long l_maxTotalNext = 922337203685477579L;
        boolean l_print = false;
        boolean l_reset = false;

        while (true) {
            try {
                // Returns after at most 5000 ms, or at once after clear() wakes the selector, so
                // requests queued in requestedConnections are picked up even when no channel is
                // ready.
                if (selector.select(5000) > 0) {
                    ++l_totalReceive;
                    Iterator<SelectionKey> it = selector.selectedKeys().iterator();

                    while (it.hasNext()) {
                        SelectionKey key = it.next();
                        // The selector never removes keys from its selected set itself; without
                        // this the same key would be reported again on the next select.
                        it.remove();
                        ++l_totalNext;

                        try {
                            SocketChannel socketChannel = null;

                            // An invalid key means the channel was closed or the key cancelled;
                            // the agent stored for the channel, if any, is closed.
                            if (!key.isValid()) {
                                ++l_totalNotValid;
                                socketChannel = (SocketChannel) key.channel();
                                Logger.getInstance().write(socketChannel.socket().getRemoteSocketAddress().toString() + " Invalid channel is detected.", (short) 10);

                                IProtocolAgent protocolAgent = ConnectionInfoContainer.getInstance().pickConnection(socketChannel);

                                if (protocolAgent != null)
                                    protocolAgent.close();
                            } else if (key.isReadable()) {
                                socketChannel = (SocketChannel) key.channel();
                                IProtocolAgent protocolAgent = ConnectionInfoContainer.getInstance().pickConnection(socketChannel);

                                if (protocolAgent != null) {
                                    // The agent is passed to a pooled worker instead of being read
                                    // here, so the selector thread only dispatches.
                                    ReadWorker readWorker = (ReadWorker) workerThreadPool.getWorkerThread();

                                    // Hand the agent to the worker and wake it up
                                    synchronized (readWorker) {
                                        readWorker.setProtocolAgent(protocolAgent);
                                        readWorker.notifyAll();
                                    }

                                    Logger.getInstance().write("Message is going to process.", (short) 20);
                                }
                            } else if (key.isConnectable()) {
                                ++l_totalConnectable;
                                try {
                                    socketChannel = (SocketChannel) key.channel();

                                    // Completes the non-blocking connect; an IOException here
                                    // means the connect failed, and cancelling the key stops the
                                    // selector from reporting it again.
                                    socketChannel.finishConnect();
                                    // registerConnection switches this same key to OP_READ, so the
                                    // channel is reported as readable from the next select on.
                                    registerConnection(selector, socketChannel);
                                } catch (IOException ioe) {
                                    Logger.getInstance().write("SocketChannelDispatcher : " + StringHandler.getStackTrace(ioe), (short) 10);
                                    key.cancel();
                                }
                            }
                        } catch (Exception e) {
                            Logger.getInstance().write("SocketChannelDispatcher : " + StringHandler.getStackTrace(e), (short) 10);
                        }
                    }
                }

                // Checked without the lock as a cheap test; the iteration and clear below run
                // under the map's monitor.
                if (requestedConnections.size() > 0) {
                    synchronized (requestedConnections) {
                        for (String l_connectionName : requestedConnections.keySet()) {
                            l_totalRequestConnection += 1;
                            SocketChannel l_socketChannel = requestedConnections.get(l_connectionName);
                            // A failed request, such as a channel closed before it is registered, is
                            // logged and the other requests go on.
                            try {
                                // If this throws, for instance ClosedChannelException, none of the
                                // maps below are updated for this name.
                                l_socketChannel.register(selector, SelectionKey.OP_CONNECT);

                                // A newer request for the same name replaces the previous channel
                                if (lastRegisteredConnections.containsKey(l_connectionName)) {
                                    // Closing the replaced channel also cancels its key, and its
                                    // pending name entry is removed with it.
                                    SocketChannel l_socChannel = lastRegisteredConnections.remove(l_connectionName);
                                    l_socChannel.close();
                                    registeredConnections.remove(l_socChannel);
                                }

                                // These entries must be in place before registerConnection below,
                                // because it reads the name from registeredConnections.
                                registeredConnections.put(l_socketChannel, l_connectionName);
                                lastRegisteredConnections.put(l_connectionName, l_socketChannel);

                                // A connect that completed at once never becomes connectable
                                if (l_socketChannel.isConnected()) {
                                    registerConnection(selector, l_socketChannel);
                                }
                            } catch (Exception e) {
                                Logger.getInstance().write("SocketChannelDispatcher : " + StringHandler.getStackTrace(e), (short) 10);
                            }
                        }
                        // Every request is consumed here, including ones that failed above; this
                        // loop does not retry them.
                        requestedConnections.clear();
                    }
                }
            } catch (ConcurrentModificationException cme) {
                Logger.getInstance().write("SocketChannelDispatcher : " + StringHandler.getStackTrace(cme), (short) 10);
            } catch (IOException ioe) {
                Logger.getInstance().write("SocketChannelDispatcher : " + StringHandler.getStackTrace(ioe), (short) 10);
            } catch (Throwable tw) {
                Logger.getInstance().write("SocketChannelDispatcher : " + StringHandler.getStackTrace(tw), (short) 10);
            } finally {
                // l_reset forces one last log line and zeroes every counter once l_totalNext
                // exceeds l_maxTotalNext.
                if (l_totalNext > l_maxTotalNext) {
                    l_reset = true;
                }
                // l_print turns on and logs once when l_totalNext mod 10000 drops below 1000, then
                // stays on silently until the remainder passes 1000; for example it logs at 10003,
                // stays quiet at 10500 and clears l_print at 11001. The first pass logs too, since
                // the count starts at 0.
                if(l_print && l_reset == false) {
                    if(l_totalNext % 10000 > 1000) {
                        l_print = false;
                    }
                } else {
                    if(l_totalNext % 10000 < 1000) {
                        l_print = true;
                    }
                    if(l_print || l_reset) {
                        StringBuilder l_sb = new StringBuilder();
                        l_sb.append("RECEIVE=").append(l_totalReceive).append(";");
                        l_sb.append("NEXT=").append(l_totalNext).append(";");
                        l_sb.append("NOTVALID=").append(l_totalNotValid).append(";");
                        l_sb.append("CONNECTABLE=").append(l_totalConnectable).append(";");
                        l_sb.append("REQUEST=").append(l_totalRequestConnection);

                        Logger.getInstance().write("SocketChannelDispatcher : " + l_sb.toString(), (short) 10);

                        if(l_reset) {
                            l_totalReceive = 0;
                            l_totalNext = 0;
                            l_totalNotValid = 0;
                            l_totalConnectable = 0;
                            l_totalRequestConnection = 0;
                            l_reset = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only wakes the selector: a blocked select(5000) in run() returns at once and the loop goes
     * on to the requested connections; nothing is closed or cleared.
     */
    public void clear() {
        // Wake up the selector blocked in run()
        selector.wakeup();
    }

    /**
     * Called on the selector thread once the channel is connected. It builds the agents for the channel,
     * records the connection, queues its name for sending and then switches the channel to
     * OP_READ.
     */
    void registerConnection(Selector p_selector, SocketChannel p_socketChannel) throws ClosedChannelException {
        String l_connectionName = null;
        // Consumes the name stored when the channel was registered for OP_CONNECT; a channel
        // without such an entry yields a null name here.
        l_connectionName = registeredConnections.remove(p_socketChannel);
        ConnectionInfoContainer l_connectionInfoContainer = ConnectionInfoContainer.getInstance();
        ConnectionInfo l_connectionInfo = l_connectionInfoContainer.getConnectionInfo(l_connectionName);

        TransmissionAgentFactory transmissionAgentFactory = new TransmissionAgentFactory();
        ITransmissionAgent transmissionAgent = transmissionAgentFactory.getTransmissionAgent(p_socketChannel);

        ProtocolAgentFactory protocolAgentFactory = new ProtocolAgentFactory();
        IProtocolAgent protocolAgent = protocolAgentFactory.getProtocolAgent();

        protocolAgent.setSocketCallbackEvent(l_connectionInfo.getSocketCallbackEvent());
        protocolAgent.setTransmissionAgent(transmissionAgent);
        protocolAgent.setConnectionName(l_connectionName);

        // run() looks agents up in this same container by channel through pickConnection.
        l_connectionInfoContainer.addConnection(l_connectionName, p_socketChannel, protocolAgent);

        // The connection name is sent asynchronously by the SendConnection thread
        synchronized (sendConnectionInfo) {
            sendConnectionInfo.add(new SendConnectionInfo(protocolAgent, l_connectionName));
        }

        // Registering again with the same selector replaces the OP_CONNECT interest set with
        // OP_READ on the existing key.
        p_socketChannel.register(p_selector, SelectionKey.OP_READ);

        Logger.getInstance().write("SocketChannel " + l_connectionName + " is registered.", (short) 10);
    }

    /**
     * Pairs an agent with the name it must send; registerConnection queues it and the
     * SendConnection thread consumes it.
     */
    private class SendConnectionInfo {
        private final IProtocolAgent protocolAgent;
        private final String connectionName;

        private SendConnectionInfo(IProtocolAgent p_protocolAgent, String p_connectionName) {
            this.protocolAgent = p_protocolAgent;
            this.connectionName = p_connectionName;
        }

        private IProtocolAgent getProtocolAgent() {
            return protocolAgent;
        }

        private String getConnectionName() {
            return connectionName;
        }
    }
}
