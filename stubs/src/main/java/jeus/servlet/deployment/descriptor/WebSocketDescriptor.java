// Stand-in for the application server's WebSocket settings of a web module's descriptor. A web
// module without one gets no WebSocket container.
package jeus.servlet.deployment.descriptor;

import jeus.servlet.engine.descriptor.ThreadPoolDescriptor;

public class WebSocketDescriptor {

    private final int maxIncomingBinaryMessageBufferSize = 8192;
    private int maxIncomingTextMessageBufferSize = 8192;
    private final long blockingSendTimeoutInMillis = 10000;
    private final int batchingBufferSize = 8192;
    private final long asyncSendTimeoutInMillis = -1;
    private long maxSessionIdleTimeoutInMillis = 0;
    private long monitoringPeriodInMillis = 10000;
    private boolean distributedSessionEnabled;
    private final boolean useWriteThroughPolicy = false;
    private final int webSocketTimeoutMinThreads = 1;
    private final ThreadPoolDescriptor webSocketExecutorDescriptor = new ThreadPoolDescriptor();

    public int getMaxIncomdingBinaryMessageBufferSize() {
        return maxIncomingBinaryMessageBufferSize;
    }

    public int getMaxIncomdingTextMessageBufferSize() {
        return maxIncomingTextMessageBufferSize;
    }

    public void setMaxIncomingTextMessageBufferSize(int size) {
        maxIncomingTextMessageBufferSize = size;
    }

    public long getBlockingSendTimeoutInMillis() {
        return blockingSendTimeoutInMillis;
    }

    public int getBatchingBufferSize() {
        return batchingBufferSize;
    }

    public long getAsyncSendTimeoutInMillis() {
        return asyncSendTimeoutInMillis;
    }

    public long getMaxSessionIdleTimeoutInMillis() {
        return maxSessionIdleTimeoutInMillis;
    }

    public void setMaxSessionIdleTimeoutInMillis(long timeout) {
        maxSessionIdleTimeoutInMillis = timeout;
    }

    public long getMonitoringPeriodInMillis() {
        return monitoringPeriodInMillis;
    }

    public void setMonitoringPeriodInMillis(long period) {
        monitoringPeriodInMillis = period;
    }

    public boolean isDistributedSessionEnabled() {
        return distributedSessionEnabled;
    }

    public void setDistributedSessionEnabled(boolean enabled) {
        distributedSessionEnabled = enabled;
    }

    public boolean isUseWriteThroughPolicy() {
        return useWriteThroughPolicy;
    }

    public int getWebSocketTimeoutMinThreads() {
        return webSocketTimeoutMinThreads;
    }

    public ThreadPoolDescriptor getWebSocketExecutorDescriptor() {
        return webSocketExecutorDescriptor;
    }
}
