/*
 * A task queue that wraps tasks given to offer and force in an AgedRunnable stamped on enqueue,
 * then checks their age when they are removed. poll and take unwrap each task as an
 * AgeLimitedSocketProcessor and call ageOut on it if the wrapper or the processor is 20 seconds
 * old or more. The wrapper itself is what the caller gets back.
 */
package org.apache.tomcat.util.threads;

import java.util.concurrent.TimeUnit;

import org.apache.tomcat.util.net.AgeLimitedNioEndpoint;

public class AgeLimitedTaskQueue extends TaskQueue {

	private static final long serialVersionUID = 1L;

	/**
	 * Age limit in milliseconds, 20 seconds; the checks use >=, so a task exactly 20000 ms old is
	 * aged out.
	 */
	public static final long maxTaskAgeInMilliseconds = 20000l;

	public AgeLimitedTaskQueue(int maxQueueSize) {
		super(maxQueueSize);
	}

	@Override
	public boolean force(Runnable command) {
		return super.force(new AgedRunnable(command));
	}

	@Override
	public boolean force(Runnable command, long timeout, TimeUnit unit) throws InterruptedException {
		return super.force(new AgedRunnable(command), timeout, unit);
	}

	@Override
	public boolean offer(Runnable command) {
		return super.offer(new AgedRunnable(command));
	}

	@Override
	public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
		AgedRunnable runnable = null;

		// A timed-out poll yields null, which skips the checks and is returned as is.
		if ((runnable = (AgedRunnable) super.poll(timeout, unit)) != null) {
			// The inner task must be an AgeLimitedSocketProcessor, or this cast throws
			// ClassCastException.
			AgeLimitedNioEndpoint.AgeLimitedSocketProcessor processor = (AgeLimitedNioEndpoint.AgeLimitedSocketProcessor) runnable.getRunnable();
			long currTime = System.currentTimeMillis();
			// Age out the processor if either the queued task or the processor itself is too old
			if ((currTime - runnable.getCreationMillis()) < maxTaskAgeInMilliseconds) {
				// Example: queued 5000 ms ago but processor created 25000 ms ago, so it is still
				// aged out.
				if ((currTime - processor.getCreationMillis()) >= maxTaskAgeInMilliseconds) {
					processor.ageOut();
				}
			} else {
				processor.ageOut();
			}
		}

		return runnable;
	}

	@Override
	public Runnable take() throws InterruptedException {

		AgedRunnable runnable = null;

		if ((runnable = (AgedRunnable) super.take()) != null) {
			// Same age checks as poll.
			AgeLimitedNioEndpoint.AgeLimitedSocketProcessor processor = (AgeLimitedNioEndpoint.AgeLimitedSocketProcessor) runnable.getRunnable();
			long currTime = System.currentTimeMillis();
			// Age out the processor if either the queued task or the processor itself is too old
			if ((currTime - runnable.getCreationMillis()) < maxTaskAgeInMilliseconds) {
				if ((currTime - processor.getCreationMillis()) >= maxTaskAgeInMilliseconds) {
					processor.ageOut();
				}
			} else {
				processor.ageOut();
			}
		}

		return runnable;

	}

}
