package org.apache.catalina.core;

import java.util.WeakHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.tomcat.util.threads.AgeLimitedTaskQueue;
import org.apache.tomcat.util.threads.TaskThreadFactory;
import org.apache.tomcat.util.threads.ThreadPoolExecutor;

/**
 * Executor that refuses any task it has already accepted, and queues tasks in an age-limited
 * queue.
 */
public class AgeLimitedThreadExecutor extends StandardThreadExecutor {

    private AgeLimitedTaskQueue taskqueue = null;              // The internal queue of runnables.

    // container of commands, used to tell if a task has already been queued
    private static WeakHashMap<Runnable, String> commands = new WeakHashMap<>();

    @Override
    protected void startInternal() throws LifecycleException {

        // The queue must exist before the pool is built, because the pool is constructed around
        // it.
        taskqueue = new AgeLimitedTaskQueue(maxQueueSize);
        TaskThreadFactory tf = new TaskThreadFactory(namePrefix,daemon,getThreadPriority());
        executor = new ThreadPoolExecutor(getMinSpareThreads(), getMaxThreads(), maxIdleTime, TimeUnit.MILLISECONDS,taskqueue, tf);
        executor.setThreadRenewalDelay(threadRenewalDelay);
        if (prestartminSpareThreads) {
            executor.prestartAllCoreThreads();
        }
        // The queue needs its parent pool to decide between queueing and adding threads.
        taskqueue.setParent(executor);
        setState(LifecycleState.STARTING);
    }

    @Override
    public void execute(Runnable command) {

        // The command is recorded before super.execute is called and removed again if the pool
        // rejects the task, so a task rejected by the pool is not remembered.
        synchronized (commands) {
            if (commands.containsKey(command)) {
                System.out.println(String.format("Re-queued task - I've seen this one before!"));
                throw new RejectedExecutionException("Refusing to re-execute previously queued task!");
            }
            commands.put(command, "");
        }
        try {
            super.execute(command);
        } catch (RuntimeException e) {
            synchronized (commands) {
                commands.remove(command);
            }
            throw e;
        }
    }

    @Override
    public void execute(Runnable command, long timeout, TimeUnit unit) {

        synchronized (commands) {
            if (commands.containsKey(command)) {
                System.out.println(String.format("Re-queued task - I've seen this one before!"));
                // A repeat through the timed overload is refused like the untimed one.
                throw new RejectedExecutionException("Refusing to re-execute previously queued task!");
            }
            commands.put(command, "");
        }
        try {
            super.execute(command, timeout, unit);
        } catch (RuntimeException e) {
            synchronized (commands) {
                commands.remove(command);
            }
            throw e;
        }
    }
}
