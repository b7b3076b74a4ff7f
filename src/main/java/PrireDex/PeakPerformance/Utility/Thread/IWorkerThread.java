package PrireDex.PeakPerformance.Utility.Thread;

/**
 * A worker that a WorkerThreadPool runs on a thread of its own.
 */
public interface IWorkerThread extends Runnable {
	public enum WorkerThreadState {
	}
}
