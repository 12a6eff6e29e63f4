/*
 * Wraps a task with its creation time and, when run, executes it only if under 30000 ms have
 * passed since then; older tasks are logged and skipped without throwing.
 */
package org.apache.tomcat.util.threads;

public class AgedRunnable implements Runnable {
    final private static long maxTaskAgeInMilliseconds = 30000;
    private Runnable runnable;
    private long creationMillis;
    public long getCreationMillis() {
        return creationMillis;
    }
    public AgedRunnable(Runnable runnable) {
        this.runnable = runnable;
        this.creationMillis = System.currentTimeMillis();
        System.out.println(String.format("Created new AgedRunnable at %s", this.creationMillis));
    }

    @Override
    public void run() {
        long startMillis = System.currentTimeMillis();
        long age = startMillis - this.creationMillis;
        // Strict comparison: created at 1000 and started at 31000 gives age 30000, which is
        // refused.
        if (age < maxTaskAgeInMilliseconds) {
	    	System.out.println(String.format("Running AgedRunnable at %s with age %s ms", startMillis, age));
	        runnable.run();
        } else {
        	refuseToRun(age);
        }
    }

    private void refuseToRun(long age) {
    	System.out.println(String.format("Refusing to run AgedRunnable with age %s ms", age));
        // The task is skipped; the worker thread stays alive for the next task.
        return;
    }
}
