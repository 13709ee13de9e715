package kd.bos.algo.olap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The default factory that OlapThreadPool loads. Its threads are daemons, so the pool never keeps
 * the caller's program alive; nothing shuts it down.
 */
public class ThreadPoolFactory implements OlapThreadPoolFactory {
	public ExecutorService createExecutorService() {
		// Threads are created on demand and reused while idle; every one carries the same name.
		return Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "olap-pool");
			t.setDaemon(true);
			return t;
		});
	}
}
