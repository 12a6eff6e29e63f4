/*
 * Wraps each task passed to offer or force in an AgedRunnable, so that when a worker takes one
 * back through poll or take, the queue can check how old the task is. For
 * AgeLimitedSocketProcessor tasks it compares two ages, the wrapper's and the processor's own
 * creation time, against a fixed limit, and calls ageOut when either has reached it. Callers get
 * back the wrapper, not the task they queued.
 */
package org.apache.tomcat.util.threads;

import java.util.concurrent.TimeUnit;

import org.apache.tomcat.util.net.AgeLimitedNioEndpoint.AgeLimitedSocketProcessor;

public class AgeLimitedTaskQueue extends TaskQueue {
    private static final long serialVersionUID = 1L;
    // 20 seconds max task age.
    public static final long maxTaskAgeInMilliseconds = 20000L;
    
	public AgeLimitedTaskQueue (int maxQueueSize) {
		super (maxQueueSize);
	}
    
	@Override
	public boolean force (Runnable runnable) {
	    return super.force(new AgedRunnable(runnable));
	}
	
	@Override
	public boolean force (Runnable runnable, long timeout, TimeUnit unit) throws InterruptedException {
		return super.force (new AgedRunnable(runnable), timeout, unit);
	}
	
	@Override
	public boolean offer (Runnable runnable) {
		return super.offer (new AgedRunnable(runnable));
	}

	// Method override adds Task age logic here.
	@Override
	public Runnable poll (long timeout, TimeUnit unit) throws InterruptedException {
		AgedRunnable runnable = null;
		// The cast relies on entries having come through the wrapping offer and force overrides.
		if ( (runnable = (AgedRunnable) super.poll (timeout, unit)) != null ) {
			if ( (runnable.getRunnable() instanceof AgeLimitedSocketProcessor) ) {
				AgeLimitedSocketProcessor aslProcessor = (AgeLimitedSocketProcessor) runnable.getRunnable();
				long currTime = System.currentTimeMillis();
				// Either age reaching the limit triggers ageOut, e.g. wrapper 5000 ms old but
				// processor 25000 ms old still ages out.
				if ( (currTime-runnable.getCreationMillis()) < maxTaskAgeInMilliseconds ) {
					if ( (currTime-aslProcessor.getCreationMillis()) >= maxTaskAgeInMilliseconds ) {
						aslProcessor.ageOut();
					}
				} else {
					aslProcessor.ageOut();
				}
			}
		}
		
		return runnable;
	}
	
	// Method override adds Task age logic here.
	@Override
	public Runnable take() throws InterruptedException {
		AgedRunnable runnable = null;
		// Blocks until an entry arrives, then applies the same age checks as poll.
		if ( (runnable = (AgedRunnable) super.take()) != null) {
			if ( (runnable.getRunnable() instanceof AgeLimitedSocketProcessor) ) {
				AgeLimitedSocketProcessor aslProcessor = (AgeLimitedSocketProcessor) runnable.getRunnable();
				long currTime = System.currentTimeMillis();
				if ( (currTime-runnable.getCreationMillis()) < maxTaskAgeInMilliseconds ) {
					if ( (currTime-aslProcessor.getCreationMillis()) >= maxTaskAgeInMilliseconds ) {
						aslProcessor.ageOut();
					}
				} else {
					aslProcessor.ageOut();
				}
			}
		}
		
		return runnable;
		}
		
}
