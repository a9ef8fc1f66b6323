package com.sysalor.cxs.client;

import java.io.Closeable;

/**
 * Runs execute() on a worker thread and waits for it at most a given time. start returns what
 * execute returned, or rethrows what it threw; when the time runs out it throws
 * InterruptedException. A result that arrives after the caller gave up is closed if it can be.
 */
public abstract class TimeoutHandler {
	private final Object lock = new Object();
	private boolean done = false;
	private boolean abandoned = false;
	private Object result = null;
	private Exception error = null;

	public abstract Object execute() throws Exception;

	public Object start(int ms) throws InterruptedException, Exception {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				Object r = null;
				Exception e = null;
				try {
					r = execute();
				} catch (Exception ex) {
					e = ex;
				} catch (Throwable t) {
					e = new Exception(t);
				}
				synchronized (lock) {
					result = r;
					error = e;
					done = true;
					lock.notifyAll();
					if (abandoned && (r instanceof Closeable)) {
						try {
							((Closeable) r).close();
						} catch (Exception ignored) {
						}
					}
				}
			}
		}, getClass().getSimpleName());
		worker.setDaemon(true);
		worker.start();

		long deadline = System.currentTimeMillis() + ms;
		synchronized (lock) {
			while (!done) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					abandoned = true;
					throw new InterruptedException(getClass().getSimpleName() + ": no result within " + ms + " ms");
				}
				lock.wait(left);
			}
		}
		if (error != null)
			throw error;
		return result;
	}
}
