// Stand-in for the application server's logger: a java.util.logging logger that logs the
// catalogue messages by their numeric code (see ErrorMsgManager and JeusMessageBundles).
package jeus.util.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;

public class JeusLogger extends Logger {

    private static final Map<String, JeusLogger> LOGGERS = new ConcurrentHashMap<>();

    private JeusLogger(String name) {
        super(name, null);
        // the plain logger of the same name carries the level and handlers set by configuration
        setParent(Logger.getLogger(name));
    }

    public static JeusLogger getLogger(String name) {
        return LOGGERS.computeIfAbsent(name, JeusLogger::new);
    }

    /** Logs message {@code code}; a Throwable as the last argument is logged as the cause. */
    public void log(Level level, int code, Object... args) {
        if (!isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            thrown = (Throwable) args[args.length - 1];
        }
        LogRecord record = new LogRecord(level,
                "[" + ErrorMsgManager.getName(code) + "] " + JeusMessageBundles.getMessage(code, args));
        record.setLoggerName(getName());
        record.setThrown(thrown);
        log(record);
    }
}
