// Stand-in for the application server's thread-pool descriptor (web.xml-like settings).
package jeus.servlet.engine.descriptor;

public class ThreadPoolDescriptor {

    private final int minThreadNum = 2;
    private final int maxThreadNum = 10;
    private final long maxIdleTime = 60000;
    private final int maxQueue = -1;

    public int getMinThreadNum() {
        return minThreadNum;
    }

    public int getMaxThreadNum() {
        return maxThreadNum;
    }

    /** In milliseconds. */
    public long getMaxIdleTime() {
        return maxIdleTime;
    }

    /** Zero or less: unbounded. */
    public int getMaxQueue() {
        return maxQueue;
    }
}
