/*
 * Wraps a task with the wall-clock time of wrapping, letting a queue judge its age; run delegates
 * unchanged.
 */
package org.apache.tomcat.util.threads;

public class AgedRunnable implements Runnable {
	
	private Runnable runnable;

	private long creationMillis;

	public long getCreationMillis() {
		return this.creationMillis;
	}
	
	public AgedRunnable(Runnable aRunnable) {
		runnable = aRunnable;
		creationMillis = System.currentTimeMillis();
	}

	@Override
	public void run() {
		runnable.run();
	}
}
