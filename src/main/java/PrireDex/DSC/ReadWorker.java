/*
 * Runs as a pooled reader thread. Each pass it hands itself and its current agent back to the
 * worker service, which parks it until it is woken, possibly with an agent assigned, and then it
 * reads one frame through receive(). Read timeouts are only logged. A socket error closes the
 * agent and ends the thread, while any other error closes the agent and the loop goes on.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Thread.IWorkerService;
import PrireDex.PeakPerformance.Utility.Thread.IWorkerThread;
import PrireDex.PeakPerformance.Utility.Thread.WorkerThreadPool;

import java.io.IOException;
import java.net.SocketException;
import java.util.Map;

// 데이터를 받아들이는 역할을 수행한다.
// WorkerService로부터 할당받은 protocolAgent를 통해 데이터를 수신한다.
public class ReadWorker implements IWorkerThread {

    private IControlWorkerService workerService;
    private WorkerThreadPool workerThreadPool;
    private IProtocolAgent protocolAgent;

    private String name = "";

    public ReadWorker(WorkerThreadPool p_workerThreadPool, IWorkerService p_workerService) {
        this.workerThreadPool = p_workerThreadPool;
        this.workerService = (IControlWorkerService) p_workerService;
    }

    public String getName() {
        return name;
    }

    public void setName(String p_name) {
        this.name = "ReadWorker_" + p_name;
    }

    public void run() {
        try {
            while (true) {
                // Under the worker's lock, so an agent handed over with notifyAll between reading
                // protocolAgent and waiting is not missed.
                synchronized (this) {
                    // With SharedWorkerService this returns the agent to the registry, sets this
                    // worker's agent to null, and blocks until the worker is notified.
                    this.workerService.ready(this.workerThreadPool, this, this.protocolAgent);
                }

                // A wake-up without an agent only logs and loops back to the service.
                if (this.protocolAgent == null) {
                    Logger.getInstance().write(this.name + " : woke up but there is no protocolAgent.", (short) 20);
                } else {
                    Logger.getInstance().write(this.name + " : woke up.(Connection is " + this.protocolAgent.getConnectionName() + ")", (short) 20);
                }

                if (this.protocolAgent != null) {
                    try {
                        this.protocolAgent.receive();
                    } catch (RequestTimeoutException rte) {
                        Logger.getInstance().write(this.name + " : " + StringHandler.getStackTrace(rte), (short) 10);
                    } catch (SocketException se) {
                        Logger.getInstance().write(this.name + " : " + StringHandler.getStackTrace(se), (short) 10);
                        this.protocolAgent.close();
                        // Leaving the loop ends run(), so this worker thread stops for good.
                        break;
                    } catch (IOException ioe) {
                        Logger.getInstance().write(this.name + " : " + StringHandler.getStackTrace(ioe), (short) 10);
                        // Unlike a SocketException, the worker keeps looping and returns to the
                        // pool.
                        this.protocolAgent.close();
                    } catch (Exception e) {
                        Logger.getInstance().write(this.name + " : " + StringHandler.getStackTrace(e), (short) 10);
                        this.protocolAgent.close();
                    }
                }
            }
        } catch (Throwable ex) {
            Logger.getInstance().write(this.name + " : " + StringHandler.getStackTrace(ex), (short) 10);
        }
    }

    /**
     * These interface methods are constant stubs: no readiness, state, performance or queue
     * information is tracked.
     */
    public boolean isReady() {
        return false;
    }

    public void setReturn(boolean p_isReturn) {

    }

    public WorkerThreadState getThreadState() {
        return null;
    }

    public void stop() {
        Logger.getInstance().write(this.name + " : Thread is going to stop.", (short) 10);
    }

    /**
     * SharedWorkerService clears this to null before parking the worker; whoever wakes the worker
     * assigns the next agent here.
     */
    public void setProtocolAgent(IProtocolAgent p_protocolAgent) {
        this.protocolAgent = p_protocolAgent;
    }

    public Map<String, Object> getPerformance() {
        return null;
    }

    public boolean hasQueueItem(Object p_item) {
        return false;
    }

}
