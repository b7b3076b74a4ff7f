/*
 * Builds each worker for a pool from the pool and its service.
 */
package PrireDex.PeakPerformance.Utility.Thread;

public interface IWorkerFactory {
	public IWorkerThread createNewWorkerThread(WorkerThreadPool p_workerThreadPool, IWorkerService p_workerService);
}
