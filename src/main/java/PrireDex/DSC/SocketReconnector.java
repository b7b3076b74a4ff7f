/*
 * Periodically asks ConnectionInfoContainer for disconnected connection names and calls reconnect
 * on the client handler for each one, sleeping CHECK_INTERVAL milliseconds between passes.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.Utility.StringHandler;

public class SocketReconnector implements Runnable {
	private IClientSocketHandler clientSocketHandler = null;
	/**
	 * Pause between passes in milliseconds, as passed to Thread.sleep.
	 */
	private final int CHECK_INTERVAL;

	public SocketReconnector (IClientSocketHandler p_clientSocketHandler, int p_reconnectCheckInterval) {
		clientSocketHandler = p_clientSocketHandler;
		this.CHECK_INTERVAL = p_reconnectCheckInterval;
	}

	public void run() {
	    // Runs until the thread is interrupted or a Throwable that is not an Exception occurs;
	    // ordinary exceptions are logged and the next pass goes on.
	    while (!Thread.currentThread().isInterrupted()) {
            try {
                Logger.getInstance().write("SocketReconnector is running.", (short) 20);
                String[] disconnectedList = ConnectionInfoContainer.getInstance().getDisconnectedList();

                if (disconnectedList != null) {
                    for (String disconnected : disconnectedList) {
                        Logger.getInstance().write("SocketReconnector : Try to reconnect the connection with " + disconnected, (short) 10);
                        clientSocketHandler.reconnect(disconnected);
                    }
                }
            } catch (Exception ie) {
                Logger.getInstance().write("SocketReconnector : " + StringHandler.getStackTrace(ie), (short) 10);
            } catch(Throwable tw) {
                Logger.getInstance().write("SocketReconnector : " + StringHandler.getStackTrace(tw), (short) 10);
                // The finally block still sleeps once before this break leaves the loop.
                break;
            } finally {
                try {
                    Thread.sleep(CHECK_INTERVAL);
                } catch (InterruptedException ie){
                    // Restores the interrupt flag that sleep cleared, so the while condition ends
                    // the loop.
                    Thread.currentThread().interrupt();
                } catch (Exception ie){}
            }
        }

	}
}
