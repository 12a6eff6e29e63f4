/*
 * Wraps a task and runs it only while it is younger than thirty seconds; otherwise run just logs a
 * refusal. The creation time is taken in the constructor and compared with the clock at run time.
 */
package org.apache.tomcat.util.threads;

public class AgedRunnable implements Runnable {

    /**
     * Strict less-than in run means a task aged exactly 30000 ms is refused.
     */
    private static final long maxTaskAgeInMilliseconds = 30000;
    private Runnable runnable;
    private long creationMillis;

    public long getCreationMillis() {
        return creationMillis;
    }

    public AgedRunnable(Runnable runnable) {
        this.runnable = runnable;
        this.creationMillis = System.currentTimeMillis();
        System.out.println(String.format("Created new AgedRunnable at %s", creationMillis));
    }

    public void run() {
        long epocMillis = System.currentTimeMillis();
        // Wall-clock difference, e.g. created at 1000 and run at 31500 gives 30500, so it is
        // refused.
        long ageMillis = epocMillis - creationMillis;

        if (ageMillis < maxTaskAgeInMilliseconds) {
            System.out.println(String.format("Running AgedRunnable at %s with age %s ms", epocMillis, ageMillis));
            runnable.run();
        } else {
            refuseToRun(ageMillis);
        }
    }

    private void refuseToRun(long ageMillis) {
        // Tasks older than the maximum age are not run, only logged.
        System.out.println(String.format("Refusing to run AgedRunnable with age %s ms - ThreadDeath!!!", ageMillis));
    }


}
