package org.apache.tomcat.util.threads;

/**
 * Wraps a task so it runs only if started within maxTaskAgeInMilliseconds of construction; older
 * tasks go to doRun instead.
 */
public class AgedRunnable implements Runnable {
    private static final long maxTaskAgeInMilliseconds = 30000L;
    private Runnable runnable;

    private long creationMillis;

    public long getCreationMillis() {
        return creationMillis;
    }

    public AgedRunnable(Runnable runnable) {
        this.runnable = runnable;

        creationMillis = System.currentTimeMillis();
        System.out.println(String.format("Created new AgedRunnable at %s",creationMillis));
    }

    @Override
    public void run() {
        long startMillis = System.currentTimeMillis();
        // Age is wall-clock time from construction to run, e.g. created at 1000 and started at
        // 31500 gives 30500 ms, which is not under 30000 and is treated as stale.
        long age = startMillis - creationMillis;

        if ( age < maxTaskAgeInMilliseconds){

            System.out.println(String.format("Running AgedRunnable at %s with age %s ms",startMillis,age));
            runnable.run();
        } else {
            doRun(age);
        }

    }

    // Starts the stale task on its own thread and keeps interrupting it until the interrupt flag is set or it ends.
    private void doRun(long age) {
        System.out.println(String.format("Objecting to run of AgedRunnable with age %s ms - stopping!!!",age));
        Thread t = new Thread(runnable);
        t.start();
        while(t.isAlive()){
            // Loops on the calling thread until the started thread reports its interrupt flag
            // set or has ended; interrupting only asks the task to stop.
            if (t.isInterrupted()){
                break;
            }
            t.interrupt();
        }
    }
}
