/*
 * Tests the wait in getWorkerThread with a pool of at most one worker whose run blocks on a latch,
 * so that worker's thread stays alive until the latch is released.
 */
package PrireDex.PeakPerformance.Utility.Thread;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WorkerThreadPoolTest {
	@Test
	public void atTheMaximumAWorkerComesOnlyOnceOneIsHandedBackOrEnds() throws Exception {
		final CountDownLatch l_release = new CountDownLatch(1);
		WorkerThreadPool l_pool = new WorkerThreadPool((p_pool, p_service) -> new IWorkerThread() {
			public void run() {
				try {
					l_release.await();
				} catch (InterruptedException e) {
				}
			}
		}, null, 0, 1);
		// With nothing idle and no thread alive, this call starts the one allowed thread.
		IWorkerThread l_first = l_pool.getWorkerThread();

		FutureTask<IWorkerThread> l_second = new FutureTask<IWorkerThread>(l_pool::getWorkerThread);
		new Thread(l_second).start();
		Thread.sleep(300);
		// At the maximum with nothing idle, the second call has to wait.
		assertFalse(l_second.isDone());
		// Handing the worker back wakes the waiting call, which takes this same worker.
		l_pool.addWorkerThread(l_first);
		assertSame(l_first, l_second.get(5, TimeUnit.SECONDS));

		// A worker whose thread has ended no longer counts
		FutureTask<IWorkerThread> l_third = new FutureTask<IWorkerThread>(l_pool::getWorkerThread);
		new Thread(l_third).start();
		Thread.sleep(300);
		assertFalse(l_third.isDone());
		// Releasing the latch ends the worker's run; workerEnded lowers the alive count, so the
		// waiting call starts a new worker.
		l_release.countDown();
		assertNotSame(l_first, l_third.get(5, TimeUnit.SECONDS));
	}
}
