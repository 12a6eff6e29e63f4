/*
 * Tasks entering through offer or force are wrapped in AgedRunnable, which carries their creation
 * time; poll and take then skip tasks that have waited too long, so stale work is never handed to
 * a thread, while socket processors are aged out rather than lost.
 */
package org.apache.tomcat.util.threads;

import java.util.concurrent.TimeUnit;

import org.apache.tomcat.util.net.NioEndpoint;

public class AgeLimitedTaskQueue extends TaskQueue {

	private static final long serialVersionUID = 1L;
	/**
	 * 20 * 1000 = 20000 ms; a task exactly 20000 ms old already counts as stale.
	 */
	private static final long maxTaskAgeInMilliseconds = 20 * 1000;

	public AgeLimitedTaskQueue(int maxQueueSize) {
		super(maxQueueSize);
	}

	@Override
	public boolean force(Runnable r) {
		return super.force(new AgedRunnable(r));
	}

	@Override
	public boolean force(Runnable r, long timeout, TimeUnit unit) throws InterruptedException {
		return super.force(new AgedRunnable(r), timeout, unit);
	}

	@Override
	public boolean offer(Runnable r) {
		return super.offer(new AgedRunnable(r));
	}

	// Tasks older than the age limit are dropped, except socket processors, which are aged out and handed back
	@Override
	public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
		Runnable r = null;
		// A stale, non-socket task triggers another full poll with the same timeout, so the total
		// wait can exceed timeout.
		while ((r = super.poll(timeout, unit)) != null) {
			long currTime = System.currentTimeMillis();
			if (currTime - ((AgedRunnable) r).getCreationMillis() < maxTaskAgeInMilliseconds) {
				break;
			} else if (((AgedRunnable) r).getRunnable() instanceof NioEndpoint.SocketProcessor) {
				((NioEndpoint.SocketProcessor) ((AgedRunnable) r).getRunnable()).ageOut();
				break;
			} else {
				// Cleared so that if the next poll times out, null is returned.
				r = null;
			}
		}

		// The AgedRunnable wrapper is returned, not the inner task.
		return r;
	}

	@Override
	public Runnable take() throws InterruptedException {
		Runnable r = null;
		// Blocks until a fresh task or a socket processor arrives.
		while ((r = super.take()) != null) {
			long currTime = System.currentTimeMillis();
			if (currTime - ((AgedRunnable) r).getCreationMillis() < maxTaskAgeInMilliseconds) {
				break;
			} else if (((AgedRunnable) r).getRunnable() instanceof NioEndpoint.SocketProcessor) {
				((NioEndpoint.SocketProcessor) ((AgedRunnable) r).getRunnable()).ageOut();
				break;
			} else {
				r = null;
			}
		}

		return r;
	}
}
