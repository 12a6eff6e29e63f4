/*
 * Wraps a task with its wall-clock creation time, which a queue can compare with the current time
 * to drop stale tasks; run logs its start time and delegates.
 */
package org.apache.tomcat.util.threads;

public class AgedRunnable implements Runnable {

	private Runnable runnable;
	private long creationMillis;
	public long getCreationMillis() {
		return creationMillis;
	}
	public AgedRunnable(Runnable runnable) {
		this.runnable = runnable;
		// Stamped once at construction, so age counts from when the task was wrapped, not from
		// when it is dequeued.
		creationMillis = System.currentTimeMillis();
		System.out.println(String.format("Created new AgedRunnable at %s", String.valueOf(creationMillis)));
	}
	@Override
	public void run() {
		long startMillis = System.currentTimeMillis();
		System.out.println(String.format("Running AgedRunnable at %s", String.valueOf(startMillis)));
		runnable.run();		
	}

}
