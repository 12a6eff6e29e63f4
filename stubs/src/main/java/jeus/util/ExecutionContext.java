// Stand-in for the application server's per-thread execution context: named stacks of values that
// the servlet engine pushes while it serves a request (see jeus.servlet.engine.WebContainer).
package jeus.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public final class ExecutionContext {

    private static final ThreadLocal<Map<String, Deque<Object>>> STACKS =
            ThreadLocal.withInitial(HashMap::new);

    private ExecutionContext() {
    }

    public static void pushToContextStacks(String name, Object value) {
        STACKS.get().computeIfAbsent(name, k -> new ArrayDeque<>()).push(value);
    }

    public static Object popFromContextStacks(String name) {
        Deque<Object> stack = STACKS.get().get(name);
        return stack == null ? null : stack.poll();
    }

    /** The top value of the named stack of this thread, or null. */
    public static Object getFromContextStacks(String name) {
        Deque<Object> stack = STACKS.get().get(name);
        return stack == null ? null : stack.peek();
    }
}
