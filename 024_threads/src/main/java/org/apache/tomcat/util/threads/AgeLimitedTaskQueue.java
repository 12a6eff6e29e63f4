/*
 * Wraps each queued task in an AgedRunnable and, when worker threads fetch tasks, discards those
 * that waited too long. offer and the timed force refuse tasks that are already wrapped, while the
 * one-argument force wraps without that check. poll and take loop over the parent queue, returning
 * the first task younger than the limit and logging each decision.
 */
package org.apache.tomcat.util.threads;

import java.util.concurrent.TimeUnit;

public class AgeLimitedTaskQueue extends TaskQueue {
	private static final long serialVersionUID = 1L;
	/**
	 * A task is kept only while its age is strictly below this many milliseconds.
	 */
	private static final long maxTaskAgeInMilliseconds = 30000;

	public AgeLimitedTaskQueue(int maxQueueSize) {
		super(maxQueueSize);
	}

	@Override
	public boolean force(Runnable o) {
		return super.force(new AgedRunnable(o));
	}

	/**
	 * Returning false for an already wrapped task keeps a task from being wrapped twice.
	 */
	public boolean force(Runnable o, long timeout, TimeUnit unit) throws InterruptedException {
		if (o instanceof AgedRunnable) {
			System.out.println("Attempt to queue already aged task!");
			return false;
		}
		return super.force(new AgedRunnable(o), timeout, unit);
	}

	@Override
	public boolean offer(Runnable o) {
		if (o instanceof AgedRunnable) {
			System.out.println("Attempt to queue already aged task!");
			return false;
		}
		return super.offer(new AgedRunnable(o));
	}


	// poll() and take() are called by ThreadPoolExecutor.Worker threads to run the next task;
	// tasks that waited in the queue longer than the maximum age are dropped
	@Override
	public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
		AgedRunnable runnable = null;
		
		// Each dropped task starts a fresh wait of the full timeout, so the total wait can exceed
		// it; a null from the parent ends the loop and is returned.
		while ((runnable = (AgedRunnable) super.poll(timeout, unit)) != null) {
			long currTime = System.currentTimeMillis();
			// Example: enqueued at 1000 and checked at 31000 gives 30000, not below the limit, so
			// the task is dropped.
			if (currTime - runnable.getCreationMillis() < maxTaskAgeInMilliseconds) {
				// Integer division truncates, so an age of 29999 ms is printed as 29 seconds.
				int age = (int) ((currTime - runnable.getCreationMillis()) / 1000);
				System.out.println(String.format("Running AgedRunnable at %s - enqueue time was %s, age is %s seconds",
						String.valueOf(currTime), String.valueOf(runnable.getCreationMillis()), String.valueOf(age)));
				break;
			} else {
				int age = (int) ((currTime - runnable.getCreationMillis()) / 1000);
				System.out.println(String.format("Dropping AgedRunnable at %s - enqueue time was %s, age is %s seconds",
						String.valueOf(currTime), String.valueOf(runnable.getCreationMillis()), String.valueOf(age)));
				runnable = null;
			}
		}
		
		return runnable;
	}
	
	
	
	@Override
	public Runnable take() throws InterruptedException {
		AgedRunnable runnable = null;
		
		// super.take blocks until a task arrives, so this loop ends only through the break with a
		// task below the age limit.
		while ((runnable = (AgedRunnable) super.take()) != null) {
			long currTime = System.currentTimeMillis();
			if (currTime - runnable.getCreationMillis() < maxTaskAgeInMilliseconds) {
				int age = (int) ((currTime - runnable.getCreationMillis()) / 1000);
				System.out.println(String.format("Running AgedRunnable at %s - enqueue time was %s, age is %s seconds",
						String.valueOf(currTime), String.valueOf(runnable.getCreationMillis()), String.valueOf(age)));
				break;
			} else {
				int age = (int) ((currTime - runnable.getCreationMillis()) / 1000);
				System.out.println(String.format("Dropping AgedRunnable at %s - enqueue time was %s, age is %s seconds",
						String.valueOf(currTime), String.valueOf(runnable.getCreationMillis()), String.valueOf(age)));
				runnable = null;
			}
		}
		
		return runnable;
	}

}
