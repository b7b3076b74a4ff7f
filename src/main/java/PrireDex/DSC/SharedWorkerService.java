/*
 * Returns a reader's finished agent to the registry, clears the worker's agent, puts the worker
 * back in the pool and parks it until some thread notifies it.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Thread.IWorkerThread;
import PrireDex.PeakPerformance.Utility.Thread.WorkerThreadPool;

public class SharedWorkerService implements IControlWorkerService {

    public void ready(WorkerThreadPool p_threadPool, IWorkerThread p_worker, IProtocolAgent p_protocolAgent) {
        if (p_protocolAgent != null) {
            Logger.getInstance().write("SharedWorkerService : returns the protocolAgent.", (short) 20);
            // Keyed by its transporter, so the agent can be found and handed out to a worker
            // again.
            ConnectionInfoContainer.getInstance().putConnection(p_protocolAgent.getTransporter(), p_protocolAgent);
        }

        ((ReadWorker) p_worker).setProtocolAgent(null);

        // Adding to the pool and waiting under the worker's own monitor means a notify from a
        // thread that takes it from the pool cannot come before wait starts; wait releases the
        // monitor.
        synchronized (p_worker) {
            try {
                Logger.getInstance().write("SharedWorkerService : returns the worker.", (short) 20);
                p_threadPool.addWorkerThread(p_worker);

                Logger.getInstance().write("SharedWorkerService : make wait.", (short) 20);
                p_worker.wait();
                Logger.getInstance().write("SharedWorkerService : woke up.", (short) 20);
            } catch (Exception ex) {
                Logger.getInstance().write("SharedWorkerService : " + StringHandler.getStackTrace(ex), (short) 10);
            }
        }

    }
}
