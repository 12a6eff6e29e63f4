package org.apache.tomcat.util.threads;

import java.util.concurrent.TimeUnit;

/**
 * Wraps every queued task with its enqueue time so consumers can drop tasks older than the age
 * limit instead of running them.
 */
public class AgeLimitedTaskQueue extends TaskQueue {

	private static final long serialVersionUID = 1L;

	/**
	 * 1000 * 30 = 30000 ms; a task whose age equals or exceeds this is skipped.
	 */
	private static final long maxTaskAgeInMilliseconds = 1000 * 30;	// the max age of a task, after which it should be discarded. 30 seconds

	public AgeLimitedTaskQueue(int maxQueueSize) {
		super(maxQueueSize);
	}

	@Override
	public boolean force(Runnable o) {
		return super.force(new AgedRunnable(o));
	}

	@Override
	public boolean force(Runnable o, long timeout, TimeUnit unit) throws InterruptedException {
		return super.force(new AgedRunnable(o), timeout, unit);
	}

	@Override
	public boolean offer(Runnable o) {
		return super.offer(new AgedRunnable(o));
	}

	@Override
	public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
		AgedRunnable agedRunnable = null;
		// The cast holds only because every insert path here wraps in AgedRunnable; a raw Runnable
		// reaching the queue would throw ClassCastException. Each retry waits the full timeout
		// again, so the total wait can exceed it.
		while ((agedRunnable = (AgedRunnable)super.poll(timeout, unit)) != null) {
			long currTime = System.currentTimeMillis();
			if ((currTime - agedRunnable.getCreationMillis()) < maxTaskAgeInMilliseconds) {
				// we are good to run this task, debug print out how old it is
				int age = (int)((currTime - agedRunnable.getCreationMillis()) / 1000);
				System.out.println(String.format("Running AgedRunnable at %s - enqueue time was %s, age is %s seconds", String.valueOf(currTime), String.valueOf(agedRunnable.getCreationMillis()), String.valueOf(age)) );
				// break out of the loop
				break;
			}
			// stale tasks are simply dropped here and left to the garbage collector
			// TODO - figure out the memory implications of this, or better yet, rewrite this?
		}
		// Null means the timeout ran out before a fresh task was found.
		return agedRunnable;	// return an AgedRunnable that is "fresh"
	}

	@Override
	public Runnable take() throws InterruptedException {
		AgedRunnable agedRunnable = null;
		// Blocks until a fresh task arrives; stale ones are discarded one by one.
		while ((agedRunnable = (AgedRunnable)super.take()) != null) {
			long currTime = System.currentTimeMillis();
			if ((currTime- agedRunnable.getCreationMillis()) < maxTaskAgeInMilliseconds) {
				int age = (int)((currTime- agedRunnable.getCreationMillis()) / 1000);
				System.out.println(String.format("Running AgedRunnable at %s - enqueue time was %s, age is %s seconds", String.valueOf(currTime), String.valueOf(agedRunnable.getCreationMillis()), String.valueOf(age)) );
				// break out of the loop
				break;
			}
		}
		return agedRunnable;
	}


}
