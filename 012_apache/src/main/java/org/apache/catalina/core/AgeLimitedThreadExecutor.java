/*
 * Starts a thread pool whose work queue is an AgeLimitedTaskQueue, and logs each submitted command
 * by its hash code before passing it to the inherited execute. A static map shared by every
 * instance remembers ids already seen. A repeat id only changes the log line, because both
 * branches queue the command the same way. The timed and untimed execute methods follow identical
 * steps.
 */
package org.apache.catalina.core;

import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.tomcat.util.threads.AgeLimitedTaskQueue;
import org.apache.tomcat.util.threads.TaskThreadFactory;
import org.apache.tomcat.util.threads.ThreadPoolExecutor;

/**
 * Executor whose queue drops tasks that waited too long and that logs a command whose hash code it
 * has already seen before queueing it again.
 */
public class AgeLimitedThreadExecutor extends StandardThreadExecutor {
    private AgeLimitedTaskQueue taskqueue = null;
    /**
     * Keys are the decimal hash codes of commands; values are empty placeholders, since only key
     * presence is checked.
     */
    private static WeakHashMap<String,String> commands = new WeakHashMap<String,String>();
    protected void startInternal() throws LifecycleException {

        // The queue is built first because the pool takes it as its work queue.
        taskqueue = new AgeLimitedTaskQueue(maxQueueSize);
        TaskThreadFactory tf = new TaskThreadFactory(namePrefix,daemon,getThreadPriority());
        executor = new ThreadPoolExecutor(getMinSpareThreads(), getMaxThreads(), maxIdleTime, TimeUnit.MILLISECONDS,taskqueue, tf);
        executor.setThreadRenewalDelay(threadRenewalDelay);
        if (prestartminSpareThreads) {
            executor.prestartAllCoreThreads();
        }
        // The queue is linked back to the pool only here, because it needs the pool instance that
        // was just created.
        taskqueue.setParent(executor);
        setState(LifecycleState.STARTING);
    }

    @Override
    public void execute(Runnable command) {
        // Hash codes can collide, so two distinct commands may share an id; either way the
        // command is queued.
        String commandId = String.valueOf(command.hashCode());
        // The lookup and the later put are separate locked steps, so the lock is held only around
        // map access and never while queueing.
        boolean seen;
        synchronized (commands) {
            seen = commands.containsKey(commandId);
        }
        if (seen) {
            System.out.println(String.format("Re-queued task - queueing it again"));
            super.execute(command);

        } else {
            System.out.println(String.format("Queueing task %s", commandId));
            super.execute(command);
            // The id is recorded only after super.execute returns, so a command whose submission
            // throws is not remembered.
            synchronized (commands) {
                commands.put(commandId, "");
            }
        }
    }
    @Override
    public void execute(Runnable command, long timeout, TimeUnit unit) {
        // Same steps as the untimed execute, with timeout and unit passed through to the inherited
        // timed call.
        String commandId = String.valueOf(command.hashCode());
        boolean seen;
        synchronized (commands) {
            seen = commands.containsKey(commandId);
        }
        if (seen) {
            System.out.println(String.format("Re-queued task - queueing it again"));
            super.execute(command, timeout, unit);

        } else {
            System.out.println(String.format("Queueing task %s", commandId));
            super.execute(command, timeout, unit);
            synchronized (commands) {
                commands.put(commandId, "");
            }
        }
    }
}
