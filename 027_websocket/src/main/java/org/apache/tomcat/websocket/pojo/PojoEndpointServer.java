/*
 * Runs one server session of an annotated endpoint class. onOpen reads the PojoMethodMapping
 * stored in the config's user properties, gets a POJO instance from the configurator, builds
 * decoders for this session, registers one handler per mapped @OnMessage method and then calls the
 * mapped open method. onClose and onError call the mapped close and error methods on that same
 * instance, and onClose also destroys the decoders made in onOpen. The pojo, methodMapping and
 * decoders fields are state that onOpen sets, so the other callbacks rely on onOpen having run
 * first. Any failure during open is passed to onError, and then the session is closed.
 */
package org.apache.tomcat.websocket.pojo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import javax.websocket.CloseReason;
import javax.websocket.Decoder;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpointConfig;

import jeus.util.logging.JeusLogger;

import org.apache.tomcat.websocket.Constants;
import org.apache.tomcat.websocket.logger.WebSocketLoggers;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketPojo;
import org.apache.tomcat.websocket.server.DefaultServerEndpointConfigurator;

/**
 * The endpoint of one connection to an annotated (POJO) server endpoint: it makes the POJO
 * instance through the configurator, registers a message handler per @OnMessage method and calls
 * the @OnOpen, @OnClose and @OnError methods, which the method mapping in the endpoint config
 * names.
 */
public class PojoEndpointServer extends Endpoint {

    private static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.POJO);

    /**
     * The endpoint instance for this session. It stays null if the configurator throws, and both
     * onClose and onError test for that before calling into it.
     */
    private Object pojo;
    private PojoMethodMapping methodMapping;
    /**
     * Starts as an empty list, so onClose has nothing to destroy when open fails before the
     * decoders are created.
     */
    private List<Decoder> decoders = Collections.emptyList();

    @Override
    public void onOpen(Session session, EndpointConfig endpointConfig) {
        ServerEndpointConfig sec = (ServerEndpointConfig) endpointConfig;
        // The mapping is fetched from the config on every open rather than built here, and the
        // cast expects a server-side config.
        methodMapping = (PojoMethodMapping) sec.getUserProperties().get(Constants.POJO_METHOD_MAPPING_KEY);
        ServerEndpointConfig.Configurator configurator = sec.getConfigurator();
        // A config without its own configurator falls back to the default one to create the
        // instance.
        if (configurator == null) {
            configurator = new DefaultServerEndpointConfigurator();
        }
        if (logger.isLoggable(JeusMessage_WebSocketPojo._0032_LEVEL)) {
            logger.log(JeusMessage_WebSocketPojo._0032_LEVEL, JeusMessage_WebSocketPojo._0032, getClass().getSimpleName());
        }
        try {
            pojo = configurator.getEndpointInstance(sec.getEndpointClass());
            if (logger.isLoggable(JeusMessage_WebSocketPojo._0034_LEVEL)) {
                logger.log(JeusMessage_WebSocketPojo._0034_LEVEL, JeusMessage_WebSocketPojo._0034,
                        getClass().getSimpleName(), pojo.getClass().getName(), session.getId());
            }
            // Decoders are made before the handlers because the whole-message handlers keep this
            // list and decode with it.
            decoders = methodMapping.createDecoders(endpointConfig);
            for (MessageHandler handler : methodMapping.getMessageHandlers(pojo, session, decoders)) {
                session.addMessageHandler(handler);
            }
            Method onOpen = methodMapping.getOnOpen();
            if (onOpen != null) {
                if (logger.isLoggable(JeusMessage_WebSocketPojo._0025_LEVEL)) {
                    logger.log(JeusMessage_WebSocketPojo._0025_LEVEL, JeusMessage_WebSocketPojo._0025, onOpen, session.getId());
                }
                // The arguments follow the parameter kinds recorded for the open method. An
                // exception thrown by the POJO method arrives wrapped in
                // InvocationTargetException.
                onOpen.invoke(pojo, methodMapping.getOnOpenArgs(session, endpointConfig));
            }
        } catch (Throwable t) {
            // Unwraps the reflection wrapper so that the POJO's own exception is both logged and
            // passed to onError.
            Throwable cause = t instanceof InvocationTargetException ? t.getCause() : t;
            logger.log(JeusMessage_WebSocketPojo._0001_LEVEL, JeusMessage_WebSocketPojo._0001,
                    sec.getEndpointClass().getName(), session.getId(), cause);
            // The POJO's error method is tried first; then the connection is closed with
            // UNEXPECTED_CONDITION, and a failure to close is only logged.
            onError(session, cause);
            try {
                session.close(new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, null));
            } catch (Exception e) {
                logger.log(JeusMessage_WebSocketPojo._0002_LEVEL, JeusMessage_WebSocketPojo._0002, session.getId(), e);
            }
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        Method onClose = methodMapping.getOnClose();
        // The close method is skipped when instance creation failed, but the decoders below are
        // still destroyed.
        if (onClose != null && pojo != null) {
            if (logger.isLoggable(JeusMessage_WebSocketPojo._0026_LEVEL)) {
                logger.log(JeusMessage_WebSocketPojo._0026_LEVEL, JeusMessage_WebSocketPojo._0026, onClose,
                        session.getId(), closeReason);
            }
            try {
                // A throwable from the close method is logged and swallowed, so the decoder
                // cleanup still runs.
                onClose.invoke(pojo, methodMapping.getOnCloseArgs(session, closeReason));
            } catch (Throwable t) {
                logger.log(JeusMessage_WebSocketPojo._0003_LEVEL, JeusMessage_WebSocketPojo._0003,
                        pojo.getClass().getName(), session.getId(), t);
            }
        }
        for (Decoder decoder : decoders) {
            if (logger.isLoggable(JeusMessage_WebSocketPojo._0031_LEVEL)) {
                logger.log(JeusMessage_WebSocketPojo._0031_LEVEL, JeusMessage_WebSocketPojo._0031,
                        getClass().getSimpleName(), decoder);
            }
            decoder.destroy();
        }
    }

    @Override
    public void onError(Session session, Throwable throwable) {
        // methodMapping is null-checked, so this method only logs if it is called before onOpen
        // has set the mapping.
        Method onError = methodMapping == null ? null : methodMapping.getOnError();
        if (onError == null || pojo == null) {
            logger.log(JeusMessage_WebSocketPojo._0023_LEVEL, JeusMessage_WebSocketPojo._0023,
                    pojo == null ? null : pojo.getClass().getName(), session.getId(), throwable);
            return;
        }
        if (logger.isLoggable(JeusMessage_WebSocketPojo._0027_LEVEL)) {
            logger.log(JeusMessage_WebSocketPojo._0027_LEVEL, JeusMessage_WebSocketPojo._0027, onError, session.getId());
        }
        try {
            // A failure inside the error method is logged and not rethrown, so onOpen's close step
            // still runs after it.
            onError.invoke(pojo, methodMapping.getOnErrorArgs(session, throwable));
        } catch (Throwable t) {
            logger.log(JeusMessage_WebSocketPojo._0004_LEVEL, JeusMessage_WebSocketPojo._0004,
                    pojo.getClass().getName(), session.getId(), t);
        }
    }
}
