/*
 * When no protocol agent is given, ready parks the calling thread on the worker's monitor until
 * another thread notifies it; when an agent is given, it returns at once. An interrupt is logged
 * and swallowed, so ready then returns normally.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Thread.IWorkerThread;
import PrireDex.PeakPerformance.Utility.Thread.WorkerThreadPool;

public class ExclusiveWorkerService implements IControlWorkerService { 

	@Override
	public void ready(WorkerThreadPool p_threadPool, IWorkerThread p_worker, IProtocolAgent p_protocolAgent) {
		Logger.getInstance().write("ReadWorker : ready called.", (short) 20);
		
		if( p_protocolAgent == null ){
			try{
				// wait needs the worker's monitor to be held, and the thread that wakes it must
				// notify on that same object.
				synchronized (p_worker) {
					Logger.getInstance().write("ReadWorker : make wait.", (short) 20);
					p_worker.wait();
				}
			}catch( InterruptedException ex ) {
				Logger.getInstance().write(StringHandler.getStackTrace(ex), (short) 20);
			}		
		}else{
			Logger.getInstance().write("ReadWorker : Didn't make wait.", (short) 20);
		}
	}
}
