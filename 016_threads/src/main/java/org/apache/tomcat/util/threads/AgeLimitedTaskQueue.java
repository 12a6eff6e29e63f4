/*
 * Queues tasks with the time each was wrapped and silently drops any task aged 30 seconds or more
 * when a worker removes it. The overridden offer and force methods wrap tasks in AgedRunnable,
 * which poll and take rely on when casting back.
 */
package org.apache.tomcat.util.threads;

import java.util.concurrent.TimeUnit;

public class AgeLimitedTaskQueue extends TaskQueue {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 30 * 1000 = 30000 ms; a task is kept only if its age is strictly below this.
	 */
	private static final long maxTaskAgeInMilliseconds = 30 * 1000;

	public AgeLimitedTaskQueue(int capacity) {
		super(capacity);
	}
	
	@Override
	public boolean force(Runnable o) {
	    return super.force(new AgedRunnable(o));
	}

	@Override
	public boolean force(Runnable o, long timeout, TimeUnit unit)
			throws InterruptedException {
		return super.force(new AgedRunnable(o), timeout, unit);
	}

	@Override
	public boolean offer(Runnable o) {
		return super.offer(new AgedRunnable(o));
	}

	@Override
	public Runnable poll(long timeout, TimeUnit unit)
			throws InterruptedException {
		AgedRunnable runnable = null;
		// Skip tasks that have waited in the queue longer than the maximum age
		while ((runnable = (AgedRunnable) super.poll(timeout, unit)) != null) {
			long currTime = System.currentTimeMillis();
			// Created at 1000 and checked at 31000, age 30000 is not below the limit, so the task
			// is dropped.
			if ((currTime - runnable.getCreationMillis()) < maxTaskAgeInMilliseconds) {
				break;
			}
		}
		return runnable;
	}
	
	@Override
	public Runnable take() throws InterruptedException {
		AgedRunnable runnable = null;
		// Skip tasks that have waited in the queue longer than the maximum age
		while ((runnable = (AgedRunnable) super.take()) != null) {
			long currTime = System.currentTimeMillis();
			if ((currTime - runnable.getCreationMillis()) < maxTaskAgeInMilliseconds) {
				break;
			}
		}
		return runnable;
	}
}
