/*
 * Wraps each task queued through offer or force in an AgedRunnable stamped with its creation time,
 * and on dequeue discards any task that waited 20 seconds or longer. A discarded task wrapping a
 * NIO socket processor is released first.
 */
package org.apache.tomcat.util.threads;

import java.util.concurrent.TimeUnit;

import org.apache.tomcat.util.net.NioEndpoint;

public class AgeLimitedTaskQueue extends TaskQueue {


    private static final long serialVersionUID = 1L;
    /** 20 second stale task eviction */
    private static final long maxTaskAgeInMilliseconds = 20 * 1000;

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
        Runnable runnable = null;
        while ((runnable = super.poll(timeout, unit)) != null) {
            long currTime = System.currentTimeMillis();
            // Example: queued at 1,000 ms and polled at 25,000 ms gives age 24,000, not under
            // 20,000, so it is discarded and the loop polls again, each retry waiting the full
            // timeout anew.
            if ((currTime - ((AgedRunnable) runnable).getCreationMillis()) < maxTaskAgeInMilliseconds) {
                break;
            }
            // Socket waiting too long in run queue, release resources.
            if (((AgedRunnable) runnable).getRunnable() instanceof NioEndpoint.SocketProcessor) {
                ((NioEndpoint.SocketProcessor) ((AgedRunnable) runnable).getRunnable()).release();
            }
            runnable = null;
        }
        // Either the fresh AgedRunnable wrapper or null after a timed-out poll.
        return runnable;
    }

    @Override
    public Runnable take() throws InterruptedException {
        Runnable runnable = null;
        // take blocks, so this loop ends only once a fresh task arrives.
        while ((runnable = super.take()) != null) {
            long currTime = System.currentTimeMillis();
            if ((currTime - ((AgedRunnable) runnable).getCreationMillis()) < maxTaskAgeInMilliseconds) {
                break;
            }
            // Socket waiting too long in run queue, release resources.
            if (((AgedRunnable) runnable).getRunnable() instanceof NioEndpoint.SocketProcessor) {
                ((NioEndpoint.SocketProcessor) ((AgedRunnable) runnable).getRunnable()).release();
            }
            runnable = null;
        }
        return runnable;
    }
}
