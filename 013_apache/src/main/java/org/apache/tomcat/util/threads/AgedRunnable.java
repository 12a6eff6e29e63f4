package org.apache.tomcat.util.threads;

public class AgedRunnable implements Runnable {

    /**
     * Tasks that wait 20 s or more are not run inline.
     */
    private final static long maxTaskAgeInMilliseconds = 20000;

    private Runnable runnable;
    private long creationMillis;

    public long getCreationMillis() {
        return creationMillis;
    }

    public AgedRunnable(Runnable runnable) {
        this.runnable = runnable;
        // This time is taken when the wrapper is built, which is when the queue accepts the task.
        this.creationMillis = System.currentTimeMillis();
        System.out.println(String.format("Created new AgedRunnable at %s", this.creationMillis));
    }

    @Override
    public void run() {
        long startMillis = System.currentTimeMillis();
        // For example, created at 1000 and started at 25000 gives age 24000, which is at least
        // 20000, so doRun is used.
        long age = (startMillis - creationMillis);
        if (age < maxTaskAgeInMilliseconds) {
            System.out.println(String.format("Running AgedRunnable at %s with age %s ms",
                                             startMillis, age));
            runnable.run();
        } else {
            doRun(age);
        }
    }

    // Runs the task on its own thread and keeps interrupting it until the interrupt flag is set or it ends
    private void doRun(long age) {
        System.out.println(String.format("Objecting to run of AgedRunnable with age %s ms - stopping!!!",
                age));
        Thread runner = new Thread(runnable);
        runner.start();
        // The loop ends once the runner's interrupt flag reads as set or the runner has ended, checking every 10 ms.
        while (runner.isAlive() && !runner.isInterrupted()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                runner.interrupt();
                return;
            }
            runner.interrupt();
        }
    }
}
