/*
 * Declares the single converter message, a warning whose {0} takes the character encoding name,
 * and registers the class with ErrorMsgManager when the class loads.
 */
package org.apache.tomcat.websocket.logger.message;

import java.util.logging.Level;

import jeus.util.ErrorMsgManager;
import jeus.util.message.JeusMessage;

public class JeusMessage_WebSocketConverter extends JeusMessage{
 public static final String moduleName = "WebSocketConverter";

    public static int _0001;
    public static final Level _0001_LEVEL = Level.WARNING;
    public static final String _0001_MSG = "The character encoding [{0}] is not supported.";

    static {
	ErrorMsgManager.init(JeusMessage_WebSocketConverter.class);
    }
}
