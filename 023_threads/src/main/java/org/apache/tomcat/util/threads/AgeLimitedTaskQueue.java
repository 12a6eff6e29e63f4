package org.apache.tomcat.util.threads;

import java.util.concurrent.TimeUnit;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Wraps each queued Runnable in AgedRunnable on entry and unwraps it on removal, logging tasks
 * that waited too long.
 */
public class AgeLimitedTaskQueue extends TaskQueue {

    private static final Log log = LogFactory.getLog(AgeLimitedTaskQueue.class);
    private static final long serialVersionUID = 1L;
    
    /**
     * The time a {@link Runnable} can remain in the task queue before a warning is logged
     * when it is handed out.
     */
    public final static long maxTaskAgeInMilliseconds = 20000L;
    
    static {
        log.info(String.format("Init %s", AgeLimitedTaskQueue.class.getSimpleName()));
    }
    
    public AgeLimitedTaskQueue(int maxQueueSize) {
        super(maxQueueSize);
    }

    public AgeLimitedTaskQueue() {
        super(Integer.MAX_VALUE);
    }

    @Override
    public boolean force(Runnable o) {
        // Forced tasks are wrapped too, so both take() and poll() can unwrap every element they
        // return.
        return super.force(new AgedRunnable(o));
    }

    @Override
    public boolean force(Runnable o, long timeout, TimeUnit unit) throws InterruptedException {
        return super.force(new AgedRunnable(o), timeout, unit);
    }

    @Override
    public boolean offer(Runnable o) {
        return super.offer(new AgedRunnable(o));
    };

    
    /**
     * Unwrap the returned {@link AgedRunnable} object and return the contained {@link Runnable}.
     * A warning is logged if it waited in the queue longer than
     * {@link #maxTaskAgeInMilliseconds}.
     */
    @Override
    public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
        
        AgedRunnable runnable = null;
        
        // Every element reaching the queue through offer or force is wrapped, so the cast holds
        // unless another path in TaskQueue inserts an unwrapped Runnable, which would fail here
        // with ClassCastException.
        if ((runnable = (AgedRunnable)super.poll(timeout, unit))!= null) {

            long currTime = System.currentTimeMillis();
            // Age is wall-clock time since wrapping, so a system clock change can make it negative
            // or too large; for example, wrapped at 1000 and polled at 26000 gives 25000 ms, above
            // the 20000 ms limit.
            long age = currTime - runnable.getCreationMillis();

            // The task is still handed out however old it is; only a warning is logged.
            if (age > maxTaskAgeInMilliseconds) {
                log.warn(String.format("Returning aged Runnable %s after %s ms", 
                        runnable.getRunnable().getClass().getName(), 
                        age));
            }
        }
        
        if (runnable != null)
            return runnable.getRunnable();
        else
            return null;
    }

    
    /**
     * Unwrap the returned {@link AgedRunnable} object and return the contained {@link Runnable}.
     * A warning is logged if it waited in the queue longer than
     * {@link #maxTaskAgeInMilliseconds}.
     */
    @Override
    public Runnable take() throws InterruptedException {
        
        AgedRunnable runnable = null;
        
        // take() blocks until an element is available, so this null check only guards against a
        // null return from the superclass.
        if ((runnable = (AgedRunnable)super.take())!= null) {
            
            long currTime = System.currentTimeMillis();
            long age = currTime - runnable.getCreationMillis();

            if (age > maxTaskAgeInMilliseconds) {
                log.warn(String.format("Returning aged Runnable %s after %s ms", 
                        runnable.getRunnable().getClass().getName(), 
                        age));
            }
        }
        
        if (runnable != null)
            return runnable.getRunnable();
        else
            return null;
    }

}
