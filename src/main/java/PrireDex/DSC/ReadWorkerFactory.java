/*
 * Implements the worker factory only to build ReadWorker instances, each named after a running
 * counter. Every other method is an empty setter or returns a constant (0 or "").
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.Utility.Thread.IGenerationRule;
import PrireDex.PeakPerformance.Utility.Thread.IWorkerFactory;
import PrireDex.PeakPerformance.Utility.Thread.IWorkerService;
import PrireDex.PeakPerformance.Utility.Thread.IWorkerThread;
import PrireDex.PeakPerformance.Utility.Thread.WorkerThreadPool;

public class ReadWorkerFactory implements IWorkerFactory{

    /**
     * Static, so the count is shared by every factory instance.
     */
    private static int createdThreadCounter = 0;

    public void setName(String p_name) {

    }

    public void setUsingKey(boolean p_usingKey) {
        //여기선 쓰지 않는다.
    }

    public void setGenerationRule(IGenerationRule p_generationRule) {
        //여기선 쓰지 않는다.
    }

    public int getCachedPoolSize() {
        //여기선 쓰지 않는다.
        return 0;
    }

    public String getQueueSize() {
        //여기선 쓰지 않는다.
        return "";
    }

    public String getCurrentThreadSize() {
        return "";
    }

    public String getThreadState() {
        return "";
    }

    public IWorkerThread createNewWorkerThread(WorkerThreadPool p_workerThreadPool, IWorkerService p_workerService) {
        ReadWorker worker = new ReadWorker(p_workerThreadPool, p_workerService);
        // Post-increment makes the first worker ReadWorker_0, then ReadWorker_1 and so on.
        worker.setName(String.valueOf(createdThreadCounter++));
        return worker;
    }
}
