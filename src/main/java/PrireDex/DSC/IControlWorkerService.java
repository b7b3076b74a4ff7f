/*
 * Extends the worker service contract with a ready call that receives the pool, the worker and a
 * protocol agent, which may be null.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.Utility.Thread.IWorkerService;
import PrireDex.PeakPerformance.Utility.Thread.IWorkerThread;
import PrireDex.PeakPerformance.Utility.Thread.WorkerThreadPool;

public interface IControlWorkerService extends IWorkerService {
	public void ready(WorkerThreadPool p_threadPool, IWorkerThread p_worker, IProtocolAgent p_protocolAgent);
}
