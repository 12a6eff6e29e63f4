// Stand-in for the application server's message bundles: formats a catalogue message by code.
package jeus.util.message;

import java.text.MessageFormat;

import jeus.util.ErrorMsgManager;

public final class JeusMessageBundles {

    private JeusMessageBundles() {
    }

    public static String getMessage(int code) {
        return getMessage(code, new Object[0]);
    }

    public static String getMessage(int code, Object[] args) {
        String text = ErrorMsgManager.getText(code);
        if (text == null) {
            return "[" + code + "]";
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text.replace("'", "''"), args);
    }
}
