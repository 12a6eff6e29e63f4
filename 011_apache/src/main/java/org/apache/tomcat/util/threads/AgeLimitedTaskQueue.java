/*
 * Wraps each task passed to offer or force in an AgedRunnable, and on the consuming side poll and
 * take discard any entry whose creation time is 20 seconds or more in the past, pulling again
 * until a younger entry arrives or, for poll, the wait yields null. Worker threads therefore only
 * receive tasks under the age limit; dropped entries are logged and discarded.
 */
package org.apache.tomcat.util.threads;

import java.util.concurrent.TimeUnit;

public class AgeLimitedTaskQueue extends TaskQueue {

	private static final long serialVersionUID = 1L;
	/**
	 * Compared in milliseconds against the age at dequeue time; an entry exactly this old is
	 * already dropped.
	 */
	private static final long maxTaskAgeInMilliseconds = 20000L;

	public AgeLimitedTaskQueue(int maxQueueSize) {
		super(maxQueueSize);
	}

	@Override
	public boolean force(Runnable o) {
		// Wrapping on each insertion path overridden here is what lets poll and take cast removed
		// entries to AgedRunnable.
		return super.force( new AgedRunnable(o));
	}

	@Override
	public boolean force(Runnable o, long timeout, TimeUnit unit)
			throws InterruptedException {
		return super.force( new AgedRunnable(o), timeout, unit);
	}

	@Override
	public boolean offer(Runnable o) {
		return super.offer( new AgedRunnable(o));
	}

	@Override
	public Runnable poll(long timeout, TimeUnit unit)
			throws InterruptedException {

		AgedRunnable runnable = null;
		// Each retry after a drop waits up to the full timeout again, so total blocking can exceed
		// it; a null from super.poll ends the loop and is returned.
		while (  ( runnable = (AgedRunnable) super.poll(timeout, unit))!=null  ){

			long currTime = System.currentTimeMillis();
			// Whole seconds, truncated, used only in the log: 25500 ms gives 25, and the entry is
			// dropped since 25500 is not below 20000.
			int age = (int)((currTime-runnable.getCreationMillis())/1000);
			if(currTime - runnable.getCreationMillis() < maxTaskAgeInMilliseconds){
				System.out.println(String.format("Running AgedRunnable at %s - enqueue time was %s, age is %s seconds",String.valueOf(currTime),String.valueOf(runnable.getCreationMillis()), String.valueOf(age)));
				break;
			} else {
				System.out.println(String.format("Dropping AgedRunnable at %s - enqueue time was %s, age is %s seconds",String.valueOf(currTime),String.valueOf(runnable.getCreationMillis()), String.valueOf(age)));
				runnable = null;
			}
		}
		return  runnable;
	}

	@Override
	public Runnable take() throws InterruptedException {
		AgedRunnable runnable = null;
		// The loop leaves only through break on a young entry; after a drop it blocks again for
		// the next one.
		while (  ( runnable = (AgedRunnable) super.take())!=null  ){

			long currTime = System.currentTimeMillis();
			int age = (int)((currTime-runnable.getCreationMillis())/1000);
			if(currTime - runnable.getCreationMillis() < maxTaskAgeInMilliseconds){
				System.out.println(String.format("Running AgedRunnable at %s - enqueue time was %s, age is %s seconds",String.valueOf(currTime),String.valueOf(runnable.getCreationMillis()), String.valueOf(age)));
				break;
			} else {
				System.out.println(String.format("Dropping AgedRunnable at %s - enqueue time was %s, age is %s seconds",String.valueOf(currTime),String.valueOf(runnable.getCreationMillis()), String.valueOf(age)));
				runnable = null;
			}
		}
		return  runnable;
	}
}
