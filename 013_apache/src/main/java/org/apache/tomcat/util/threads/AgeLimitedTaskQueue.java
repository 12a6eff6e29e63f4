/*
 * Wraps each incoming task in an AgedRunnable as it enters the queue, through offer and both force
 * variants, so the wrapper records when it was queued. An item that is already an AgedRunnable is
 * not queued: the method logs it and returns false.
 */
package org.apache.tomcat.util.threads;

import java.util.concurrent.TimeUnit;

public class AgeLimitedTaskQueue extends TaskQueue {


    private static final long serialVersionUID = 1L;

    public AgeLimitedTaskQueue(int maxQueueSize) {
        super(maxQueueSize);
    }

    @Override
    public boolean force(Runnable o) {
        if (!(o instanceof AgedRunnable)) {
            return super.force(new AgedRunnable(o));
        } else {
            System.out.println("Attempt to queue already aged task!");
        }
        // Only an item that is already an AgedRunnable reaches this line, and false tells the
        // caller it was not queued.
        return false;
    }

    /**
     * Waits up to the timeout for room in the queue.
     */
    public boolean force(Runnable o, long timeout, TimeUnit unit) throws InterruptedException {
        if (!(o instanceof AgedRunnable)) {
            return super.force(new AgedRunnable(o), timeout, unit);
        } else {
            System.out.println("Attempt to queue already aged task!");
        }
        return false;
    }

    @Override
    public boolean offer(Runnable o) {
        if (!(o instanceof AgedRunnable)) {
            return super.offer(new AgedRunnable(o));
        } else {
            System.out.println("Attempt to queue already aged task!");
        }
        return false;
    }

}
