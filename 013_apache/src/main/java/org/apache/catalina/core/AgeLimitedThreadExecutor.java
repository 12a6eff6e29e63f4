/*
 * Runs a thread pool whose queue wraps the tasks it takes in as AgedRunnable, and logs each
 * submission to standard output. startInternal builds the queue, the thread factory and the
 * ThreadPoolExecutor from the inherited settings, then links the queue to the executor before
 * moving to STARTING. The one-argument execute checks a static weak set of earlier-accepted
 * commands to report re-submissions, and it logs and rethrows rejections unchanged.
 */
package org.apache.catalina.core;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.tomcat.util.threads.AgeLimitedTaskQueue;
import org.apache.tomcat.util.threads.TaskThreadFactory;
import org.apache.tomcat.util.threads.ThreadPoolExecutor;

public class AgeLimitedThreadExecutor extends StandardThreadExecutor {
    private AgeLimitedTaskQueue taskqueue=null;
    
    @Override
    protected void startInternal() throws LifecycleException {

        taskqueue = new AgeLimitedTaskQueue(maxQueueSize);
        TaskThreadFactory tf = new TaskThreadFactory(namePrefix,daemon,getThreadPriority());
        // The pool grows from the minimum spare thread count up to the maximum, and maxIdleTime is
        // read as milliseconds.
        executor = 
            new ThreadPoolExecutor(getMinSpareThreads(), getMaxThreads(), maxIdleTime, TimeUnit.MILLISECONDS,taskqueue, tf);
        executor.setThreadRenewalDelay(threadRenewalDelay);
        // This is set only after the executor exists, because the executor is built around this
        // queue, so each ends up referring to the other.
        taskqueue.setParent(executor);
        setState(LifecycleState.STARTING);
    }

    /**
     * This is static, so one set is shared by every instance. It holds each accepted command only
     * weakly, so a command leaves it once nothing else refers to it, and is matched by the command's
     * equals and hashCode.
     */
    private static Set<Runnable> commands = Collections.newSetFromMap(new WeakHashMap<Runnable, Boolean>());

    @Override
    public void execute(Runnable command) {
        try {
            boolean seen;
            // The lock covers only the lookup and not the call to super.execute, so two threads
            // submitting the same command at once may both see it as new.
            synchronized (commands) { seen = commands.contains(command); }
            if (seen) {
                System.out.println(String.format("Re-queued task - I've seen this one before!"));
            }
            super.execute(command);
            System.out.println(String.format("Executed command %s", command.hashCode()));
            // The command is recorded only after super.execute returns, so a rejected command is
            // never added and a later retry of it is not reported as seen.
            synchronized (commands) { commands.add(command); }
        } catch(RejectedExecutionException rx) {
            System.out.println(String.format("Failed to execute a task . . . now what?"));
            // A rejection reaches the caller as the original
            // RejectedExecutionException.
            throw rx;
        }
    }

    @Override
    public void execute(Runnable command, long timeout, TimeUnit unit) {
        try {
            // Unlike the one-argument form, this path neither checks nor records the command in
            // the shared set.
            super.execute(command, timeout, unit);
            System.out.println(String.format("Executed command %s with timeout %s", command.hashCode(), timeout));
        } catch(RejectedExecutionException rx) {
            System.out.println(String.format("Failed to execute a task . . . now what?"));
            throw rx;
        }
    }

}
