/*
 * Work queue that wraps each runnable offered or forced into it in an AgedRunnable. When a worker
 * takes or polls, it drops any task that has waited 20 seconds or more. The object handed out is
 * therefore the wrapper, not the runnable that was passed in.
 */
package org.apache.tomcat.util.threads;

import java.util.concurrent.TimeUnit;

public class AgeLimitedTaskQueue extends TaskQueue {

    private static final long serialVersionUID = 1L;


    /**
     * The maximum age that a task can have before it is no longer allowed
     * to execute
     */
    private static final long maxTaskAgeInMilliseconds = 20 * 1000;


    public AgeLimitedTaskQueue(int maxQueueSize) {
        super(maxQueueSize);
    }

    @Override
    public boolean force(Runnable o) {
        // Wrapping at insertion lets the age check read the wrapper's getCreationMillis.
        return super.force(new AgedRunnable(o));
    }

    @Override
    public boolean force(Runnable o, long timeout, TimeUnit unit) throws InterruptedException {
        return super.force(new AgedRunnable(o), timeout, unit);
    }

    @Override
    public boolean offer(Runnable o) {
      return super.offer(new AgedRunnable(o));
    }

    @Override
    public Runnable poll(long timeout, TimeUnit unit)
        throws InterruptedException {

      AgedRunnable runnable = null;

      // Loops until a fresh task is found or the inner poll returns null. Each pass may wait the
      // full timeout again. Example: a task queued 25000 ms ago gives 25000 < 20000 false, so it
      // is dropped and polling continues.
      while ((runnable = (AgedRunnable) super.poll(timeout, unit)) != null) {
        long currTime = System.currentTimeMillis();
        if (currTime - runnable.getCreationMillis() < maxTaskAgeInMilliseconds) {
          break;
        }
        runnable = null;
      }
      return runnable;
    }

    @Override
    public Runnable take()
        throws InterruptedException {

      AgedRunnable runnable = null;

      // The inner take blocks until an item arrives, so stale tasks are skipped without running.
      while ((runnable = (AgedRunnable) super.take()) != null) {
        long currTime = System.currentTimeMillis();
        if (currTime - runnable.getCreationMillis() < maxTaskAgeInMilliseconds) {
          break;
        }
        runnable = null;
      }
      return runnable;
    }
  }
