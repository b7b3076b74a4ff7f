/*
 * Every CHECK_INTERVAL ms, walks each connection name in ConnectionInfoContainer and sends a
 * heartbeat through each agent whose latest connected time is more than STILLNESS_LIMITATION ms
 * old.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.Utility.StringHandler;

public class SocketSustainer implements Runnable {
	private final int CHECK_INTERVAL;
	private final long STILLNESS_LIMITATION;

	public SocketSustainer() {
        // Fixed at 1000 ms between scans and 20000 ms of stillness; for example, an agent 25000 ms
        // past its latest connected time exceeds 20000 and gets a heartbeat on that scan.
        this.CHECK_INTERVAL = 1000;
		this.STILLNESS_LIMITATION = 20000;
	}

	public void run () {
	    try {
	        String [] l_connectionList = null;
	        IProtocolAgent l_protocolAgent = null;

            while (true) {
                l_connectionList = ConnectionInfoContainer.getInstance().getConnectionNameList();

                if (l_connectionList != null) {
                    for (String connection : l_connectionList) {
                        l_protocolAgent = null;

                        try {
                            l_protocolAgent = ConnectionInfoContainer.getInstance().getConnection(connection);
                        } catch(ConnectionInfoNotFoundException cnfe) {
                            Logger.getInstance().write("SocketSustainer : '" + connection + "' connection not found.", (short) 20);
                        }

                        // Keep idle connections alive with a heartbeat
                        if (l_protocolAgent != null && System.currentTimeMillis() - l_protocolAgent.getLatestConnectedTime() > STILLNESS_LIMITATION) {
                            l_protocolAgent.sendHeartbeat();
                        }
                    }
                }

                Thread.sleep(CHECK_INTERVAL);
            }
        } catch(InterruptedException ie) {
            Logger.getInstance().write(StringHandler.getStackTrace(ie), (short) 10);
        }
	}
}
