// Stand-in for the application server's thread pool: the JDK pool plus a snapshot of its threads.
package jeus.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ThreadPoolExecutor extends java.util.concurrent.ThreadPoolExecutor {

    public ThreadPoolExecutor(int min, int max, long idleTime, TimeUnit unit,
                              BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(min, max, idleTime, unit, workQueue, threadFactory);
    }

    public ThreadPoolInfo getThreadPoolInfo(boolean withStackTraces) {
        return new ThreadPoolInfo(getPoolSize(), getActiveCount(), getQueue().size(), withStackTraces);
    }
}
