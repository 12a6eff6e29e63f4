// Stand-in for the application server's thread-pool snapshot, as management views report it.
package jeus.util;

public class ThreadPoolInfo {

    private final String text;

    ThreadPoolInfo(int poolSize, int activeCount, int queued, boolean withStackTraces) {
        StringBuilder sb = new StringBuilder("pool=").append(poolSize).append(", active=")
                .append(activeCount).append(", queued=").append(queued);
        if (withStackTraces) {
            Thread.getAllStackTraces().forEach((t, trace) -> {
                if (t.getName().startsWith("WebSocket")) {
                    sb.append('\n').append(t.getName());
                    for (StackTraceElement e : trace) {
                        sb.append("\n\tat ").append(e);
                    }
                }
            });
        }
        text = sb.toString();
    }

    @Override
    public String toString() {
        return text;
    }
}
