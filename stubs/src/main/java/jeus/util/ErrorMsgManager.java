// Stand-in for the application server's message-code registry: numbers the _NNNN fields of each
// catalogue class, unique across the classes, and keeps their _NNNN_MSG text for lookups.
package jeus.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ErrorMsgManager {

    /** Codes of one class are its module number times this, plus NNNN. */
    private static final int MODULE_RANGE = 10000;
    private static final Map<Class<?>, Integer> MODULES = new ConcurrentHashMap<>();
    private static final Map<Integer, String> TEXTS = new ConcurrentHashMap<>();
    private static final Map<Integer, String> NAMES = new ConcurrentHashMap<>();

    private ErrorMsgManager() {
    }

    public static synchronized void init(Class<?> messageClass) {
        if (MODULES.containsKey(messageClass)) {
            return;
        }
        int base = (MODULES.size() + 1) * MODULE_RANGE;
        MODULES.put(messageClass, base);
        String module = messageClass.getSimpleName();
        try {
            module = (String) messageClass.getField("moduleName").get(null);
        } catch (ReflectiveOperationException e) {
            // no module name: the class name stands for it
        }
        for (Field field : messageClass.getFields()) {
            String name = field.getName();
            if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers())
                    || !name.matches("_\\d+")) {
                continue;
            }
            try {
                int code = base + Integer.parseInt(name.substring(1));
                field.setInt(null, code);
                TEXTS.put(code, (String) messageClass.getField(name + "_MSG").get(null));
                NAMES.put(code, module + "-" + name.substring(1));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("message " + name + " of " + messageClass.getName(), e);
            }
        }
    }

    /** The pattern of message {@code code}, or null when no catalogue holds it. */
    public static String getText(int code) {
        return TEXTS.get(code);
    }

    /** The module and number of message {@code code}, such as "WebSocketServer-0016". */
    public static String getName(int code) {
        return NAMES.getOrDefault(code, String.valueOf(code));
    }
}
