/*
 * Wraps each task passed to offer or either force overload in an AgedRunnable, which timestamps
 * it, before handing it to the parent TaskQueue. A task that is already an AgedRunnable is not
 * queued: a message is printed and false is returned, so each queued task carries one timestamp.
 */
package org.apache.tomcat.util.threads;

import java.util.concurrent.TimeUnit;

public class AgeLimitedTaskQueue extends TaskQueue {

	private static final long serialVersionUID = 1L;
	
    final private static long maxTaskAgeInMilliseconds = 30000;

	public AgeLimitedTaskQueue(int maxQueueSize) {
		super(maxQueueSize);
	}

    @Override
    public boolean force(Runnable o) {
        // The age clock starts here, at enqueue time, not when the caller built the task.
        if (!(o instanceof AgedRunnable)) {
            return super.force(new AgedRunnable(o));
        } else {
        	System.out.println("Attempt to queue already aged task!");
        	return false;
        }
    }

    public boolean force(Runnable o, long timeout, TimeUnit unit)
            throws InterruptedException {
        if (!(o instanceof AgedRunnable)) {
            return super.force(new AgedRunnable(o), timeout, unit);
        } else {
        	System.out.println("Attempt to queue already aged task!");
        	return false;
        }
    }

    @Override
    public boolean offer(Runnable o) {
        if (!(o instanceof AgedRunnable)) {
            return super.offer(new AgedRunnable(o));
        } else {
        	System.out.println("Attempt to queue already aged task!");
        	return false;
        }
    }
}
