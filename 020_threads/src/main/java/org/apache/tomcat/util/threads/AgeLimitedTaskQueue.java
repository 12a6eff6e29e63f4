/*
 * Wraps each task queued through force or offer in an AgedRunnable, and on poll or take discards
 * entries whose age has reached the limit, returning the inner Runnable of the first younger one.
 * Age is current wall-clock time minus the wrapper's getCreationMillis value.
 */
package org.apache.tomcat.util.threads;

import java.util.concurrent.TimeUnit;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class AgeLimitedTaskQueue extends TaskQueue {

    private static final Log log = LogFactory.getLog(AgeLimitedTaskQueue.class);
    private static final long serialVersionUID = 1L;
    
    /**
     * Exclusive limit: an age of 20000 ms or more is dropped.
     */
    public static final long maxTaskAgeInMilliseconds = 20000;
    
    static {
        log.info("Init AgeLimitedTaskQueue");
    }

    public AgeLimitedTaskQueue(int maxQueueSize) {
        super(maxQueueSize);
    }

    // zero arg constructor for when TaskQueue is used without
    // specifying capacity
    public AgeLimitedTaskQueue() {
        super(Integer.MAX_VALUE);
    }

    @Override
    public boolean force(Runnable task) {
        // Wrapping here lets poll and take cast entries back to AgedRunnable.
        return super.force(new AgedRunnable(task));
    }

    @Override
    public boolean force(Runnable task, long timeout, TimeUnit unit) throws InterruptedException {
        return super.force(new AgedRunnable(task), timeout, unit);
    }

    @Override
    public boolean offer(Runnable task) {
        return super.offer(new AgedRunnable(task));
    }

    @Override
    public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
        AgedRunnable runnable = null;

        // Skip too old requests.
        while ((runnable = (AgedRunnable) super.poll(timeout, unit)) != null) {
            long currTime = System.currentTimeMillis();
            long age = currTime - runnable.getCreationMillis();
            // Example: created at 1000 and read at 21000 gives age 20000, which is dropped.
            if (age < maxTaskAgeInMilliseconds) 
            {  
                // We found an age <MAX age request.
                break;  
            } 
            else 
            {  
                log.warn (String.format("Dropping aged Runnable after %s ms", age));
                // Clearing stops a dropped entry from being returned if the next poll times out.
                runnable = null;  
            }  
        }
        if (runnable != null) {
            return runnable.getRunnable();
        } else {
            return null;
        }
    }

    @Override
    public Runnable take() throws InterruptedException {
        AgedRunnable runnable = null;
        // Blocks again after each stale entry until a young enough one arrives.
        while ((runnable = (AgedRunnable) super.take()) != null) {
            long currTime = System.currentTimeMillis();
            long age = currTime - runnable.getCreationMillis();

            if (age < maxTaskAgeInMilliseconds) {
                break;
            } else {
                log.warn(String.format("Dropping aged Runnable after %s ms", age));
                runnable = null;
            }
        }

        if (runnable != null) {
            return runnable.getRunnable();
        }

        return null;
    }

}
