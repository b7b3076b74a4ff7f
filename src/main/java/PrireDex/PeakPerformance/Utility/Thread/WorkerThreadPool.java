package PrireDex.PeakPerformance.Utility.Thread;

import java.util.LinkedList;

/**
 * Runs each worker from the factory on a thread of its own. A worker is idle once it is handed
 * back with addWorkerThread; one whose thread has ended no longer counts toward the maximum.
 */
public class WorkerThreadPool {
	private IWorkerFactory workerFactory;
	private IWorkerService workerService;
	private int maxThread;
	private int aliveThreadCount = 0;
	private LinkedList<IWorkerThread> idleWorkers = new LinkedList<IWorkerThread>();

	public WorkerThreadPool(IWorkerFactory p_workerFactory, IWorkerService p_workerService, int p_minThread, int p_maxThread) {
		workerFactory = p_workerFactory;
		workerService = p_workerService;
		maxThread = p_maxThread;

		// The lock guards aliveThreadCount, which startWorkerThread changes and ending workers
		// change too.
		synchronized (this) {
			for (int i = 0; i < p_minThread; i++) {
				startWorkerThread();
			}
		}
	}

	/**
	 * An idle worker, else a new one while fewer than the maximum are alive, else waits until a
	 * worker is handed back. Never returns null.
	 */
	public synchronized IWorkerThread getWorkerThread() {
		// A loop, not an if: after a wake-up another caller may have taken the idle worker, or a
		// thread may have ended and freed a slot.
		while (idleWorkers.isEmpty()) {
			if (aliveThreadCount < maxThread) {
				// A new worker goes straight to the caller and never into the idle list.
				return startWorkerThread();
			}

			try {
				// An interrupt is swallowed and the wait goes on.
				wait();
			} catch (InterruptedException e) {
			}
		}

		return idleWorkers.removeFirst();
	}

	public synchronized void addWorkerThread(IWorkerThread p_worker) {
		idleWorkers.add(p_worker);
		// Several callers may be waiting, so all of them are woken.
		notifyAll();
	}

	private IWorkerThread startWorkerThread() {
		final IWorkerThread l_worker = workerFactory.createNewWorkerThread(this, workerService);

		Thread l_thread = new Thread(new Runnable() {
			public void run() {
				try {
					l_worker.run();
				} finally {
					// In finally, so a worker that throws still frees its slot.
					workerEnded(l_worker);
				}
			}
		});
		l_thread.setName("WorkerThread_" + l_thread.getId());

		// Counted before the thread starts. workerEnded needs this lock, so its decrement always
		// comes after this increment.
		aliveThreadCount++;
		l_thread.start();
		return l_worker;
	}

	private synchronized void workerEnded(IWorkerThread p_worker) {
		aliveThreadCount--;
		// A worker whose thread has ended may still sit in the idle list; removing it keeps it
		// from being handed out.
		idleWorkers.remove(p_worker);
		notifyAll();
	}
}
