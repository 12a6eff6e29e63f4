/*
 * Scans an annotated endpoint class when it is deployed and throws DeploymentException for
 * signatures it rejects. For the open, close and error methods and for each @OnMessage method, it
 * records which kind of value every parameter takes. For each session, PojoEndpointServer asks it
 * for new decoders, one handler per @OnMessage method, and argument arrays for the lifecycle
 * calls. All argument arrays come from the single args routine, driven by the recorded Param
 * kinds. The handlers read or decode the incoming message and call MessageMethod.invoke, which
 * sends any non-null return value back through the session.
 */
package org.apache.tomcat.websocket.pojo;

import java.io.InputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.websocket.CloseReason;
import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.Session;
import javax.websocket.server.PathParam;

import jeus.util.message.JeusMessageBundles;

import org.apache.tomcat.websocket.Util;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketPojo;

/**
 * The annotated methods of a POJO endpoint class and what each parameter takes: checked once at
 * deployment, then used for every session to call the methods and to make the message handlers.
 */
public class PojoMethodMapping {

    /**
     * The role a parameter plays. args gives SESSION, PATH, MESSAGE, PONG and LAST their own
     * values, while CONFIG, CLOSE_REASON and THROWABLE all receive the caller's given value.
     */
    private enum Kind { SESSION, CONFIG, CLOSE_REASON, THROWABLE, PATH, MESSAGE, LAST, PONG }

    /**
     * One parameter's kind and declared type. name is the path-parameter key for PATH and null for
     * every other kind.
     */
    private static final class Param {
        private final Kind kind;
        private final Class<?> type;
        private final String name;

        private Param(Kind kind, Class<?> type, String name) {
            this.kind = kind;
            this.type = type;
            this.name = name;
        }
    }

    private final Class<?> pojoClass;
    private final List<Class<? extends Decoder>> decoderClazzes;
    private Method onOpen;
    private Method onClose;
    private Method onError;
    private Param[] onOpenParams;
    private Param[] onCloseParams;
    private Param[] onErrorParams;
    /**
     * Holds only methods declared on the endpoint class itself, in getDeclaredMethods order.
     */
    private final List<MessageMethod> onMessage = new ArrayList<>();

    public PojoMethodMapping(Class<?> pojoClass, Class<? extends Decoder>[] decoderClazzes) throws DeploymentException {
        this.pojoClass = pojoClass;
        this.decoderClazzes = Arrays.asList(decoderClazzes);
        // Walks from the endpoint class up through its superclasses, stopping before Object.
        for (Class<?> c = pojoClass; c != null && c != Object.class; c = c.getSuperclass()) {
            // a subclass's method wins over one of its superclasses; two in one class are an error
            boolean open = false;
            boolean close = false;
            boolean error = false;
            for (Method method : c.getDeclaredMethods()) {
                // A method is taken while no subclass has supplied one (the field is still null),
                // or when the same class already had one (the flag is set), so that check rejects
                // the second. Example: with Child.a and Parent.b both annotated @OnOpen, onOpen
                // ends as a.
                if (method.isAnnotationPresent(OnOpen.class) && (onOpen == null || open)) {
                    check(method, open, OnOpen.class);
                    open = true;
                    onOpen = method;
                    // Accepted parameters are Session, any type assignable to EndpointConfig, or a
                    // @PathParam.
                    onOpenParams = lifecycleParams(method, EndpointConfig.class, Kind.CONFIG);
                }
                if (method.isAnnotationPresent(OnClose.class) && (onClose == null || close)) {
                    check(method, close, OnClose.class);
                    close = true;
                    onClose = method;
                    onCloseParams = lifecycleParams(method, CloseReason.class, Kind.CLOSE_REASON);
                }
                if (method.isAnnotationPresent(OnError.class) && (onError == null || error)) {
                    check(method, error, OnError.class);
                    error = true;
                    onError = method;
                    onErrorParams = lifecycleParams(method, Throwable.class, Kind.THROWABLE);
                    // An error method must declare a parameter that can take the Throwable.
                    if (Arrays.stream(onErrorParams).noneMatch(p -> p.kind == Kind.THROWABLE)) {
                        throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0005,
                                new Object[] { method.getName(), pojoClass.getName() }));
                    }
                }
                // @OnMessage methods declared in superclasses are ignored.
                if (method.isAnnotationPresent(OnMessage.class) && c == pojoClass) {
                    // Passing false means several @OnMessage methods never count as duplicates;
                    // only public visibility is checked.
                    check(method, false, OnMessage.class);
                    onMessage.add(new MessageMethod(method));
                }
            }
        }
    }

    private void check(Method method, boolean duplicate, Class<? extends Annotation> annotation)
            throws DeploymentException {
        if (duplicate) {
            throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0019,
                    new Object[] { annotation.getSimpleName(), pojoClass.getName() }));
        }
        if (!Modifier.isPublic(method.getModifiers())) {
            throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0024,
                    new Object[] { method }));
        }
    }

    /** Parameters of @OnOpen, @OnClose or @OnError: the session, the one given type, path parameters. */
    private Param[] lifecycleParams(Method method, Class<?> given, Kind givenKind) throws DeploymentException {
        Class<?>[] types = method.getParameterTypes();
        Param[] params = new Param[types.length];
        // pathParam runs first for every parameter, so a @PathParam on an unsuitable type fails
        // before its type is tested. Session is then tested ahead of the given type.
        for (int i = 0; i < types.length; i++) {
            PathParam pathParam = pathParam(method, i);
            if (types[i] == Session.class) {
                params[i] = new Param(Kind.SESSION, types[i], null);
            } else if (given.isAssignableFrom(types[i])) {
                params[i] = new Param(givenKind, types[i], null);
            } else if (pathParam != null) {
                params[i] = new Param(Kind.PATH, types[i], pathParam.value());
            } else {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0022,
                        new Object[] { types[i].getName(), method.getName(), pojoClass.getName() }));
            }
        }
        return params;
    }

    private PathParam pathParam(Method method, int index) throws DeploymentException {
        for (Annotation annotation : method.getParameterAnnotations()[index]) {
            if (annotation instanceof PathParam) {
                if (!Util.isPrimitive(method.getParameterTypes()[index])) {
                    throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0021));
                }
                return (PathParam) annotation;
            }
        }
        return null;
    }

    /** New, initialised decoders of the endpoint for one session. */
    List<Decoder> createDecoders(EndpointConfig config) throws DeploymentException {
        List<Decoder> decoders = new ArrayList<>();
        for (Class<? extends Decoder> clazz : decoderClazzes) {
            try {
                Decoder decoder = clazz.getConstructor().newInstance();
                decoder.init(config);
                decoders.add(decoder);
            } catch (ReflectiveOperationException e) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0102,
                        new Object[] { clazz.getName() }), e);
            }
        }
        return decoders;
    }

    /** The message handlers of one session's POJO instance. */
    List<MessageHandler> getMessageHandlers(Object pojo, Session session, List<Decoder> decoders) throws DecodeException {
        List<MessageHandler> handlers = new ArrayList<>();
        for (MessageMethod method : onMessage) {
            handlers.add(method.createHandler(pojo, session, decoders));
        }
        return handlers;
    }

    Method getOnOpen() {
        return onOpen;
    }

    Method getOnClose() {
        return onClose;
    }

    Method getOnError() {
        return onError;
    }

    /**
     * The config becomes the value for every CONFIG parameter.
     */
    Object[] getOnOpenArgs(Session session, EndpointConfig config) throws DecodeException {
        return args(onOpenParams, session, config, null);
    }

    Object[] getOnCloseArgs(Session session, CloseReason closeReason) throws DecodeException {
        return args(onCloseParams, session, closeReason, null);
    }

    Object[] getOnErrorArgs(Session session, Throwable throwable) throws DecodeException {
        return args(onErrorParams, session, throwable, null);
    }

    /** Arguments for the parameters: the session, the given value, path parameters, the message. */
    private static Object[] args(Param[] params, Session session, Object given, Object[] message) throws DecodeException {
        Object[] args = new Object[params.length];
        Map<String, String> pathParameters = session.getPathParameters();
        for (int i = 0; i < params.length; i++) {
            switch (params[i].kind) {
                case SESSION:
                    args[i] = session;
                    break;
                case PATH:
                    // A missing path key gives null rather than an error. A value that
                    // Util.coerceToType rejects with IllegalArgumentException becomes a
                    // DecodeException.
                    String value = pathParameters.get(params[i].name);
                    try {
                        args[i] = value == null ? null : Util.coerceToType(params[i].type, value);
                    } catch (IllegalArgumentException e) {
                        throw new DecodeException(value, JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0006,
                                new Object[] { value, params[i].type }), e);
                    }
                    break;
                // message holds the value and the last flag. Example: for m(String s, boolean
                // last, Session ss) with {"hi", false}, the result is {"hi", false, session}.
                case MESSAGE:
                case PONG:
                    args[i] = message[0];
                    break;
                case LAST:
                    args[i] = message[1];
                    break;
                default:
                    args[i] = given;
            }
        }
        return args;
    }

    /** An @OnMessage method and how its parameters take the message. */
    private final class MessageMethod {

        private final Method method;
        private final Param[] params;
        private final Class<?> messageType;
        private final boolean hasLast;
        private final boolean pong;
        private final long maxMessageSize;

        MessageMethod(Method method) throws DeploymentException {
            this.method = method;
            Class<?>[] types = method.getParameterTypes();
            params = new Param[types.length];
            Class<?> message = null;
            boolean last = false;
            boolean session = false;
            boolean isPong = false;
            for (int i = 0; i < types.length; i++) {
                PathParam pathParam = pathParam(method, i);
                if (pathParam != null) {
                    params[i] = new Param(Kind.PATH, types[i], pathParam.value());
                } else if (types[i] == Session.class) {
                    failIf(session, JeusMessage_WebSocketPojo._0009);
                    session = true;
                    params[i] = new Param(Kind.SESSION, types[i], null);
                } else if (types[i] == PongMessage.class) {
                    failIf(isPong, JeusMessage_WebSocketPojo._0010);
                    isPong = true;
                    params[i] = new Param(Kind.PONG, types[i], null);
                } else if (types[i] == boolean.class) {
                    failIf(last, JeusMessage_WebSocketPojo._0008);
                    last = true;
                    params[i] = new Param(Kind.LAST, types[i], null);
                } else {
                    failIf(message != null, JeusMessage_WebSocketPojo._0007);
                    message = types[i];
                    params[i] = new Param(Kind.MESSAGE, types[i], null);
                }
            }
            // A method takes exactly one of a pong or a message. Pong, Reader and InputStream
            // cannot be combined with a last flag, and a last flag needs a String, ByteBuffer or
            // byte[] message.
            failIf(isPong && message != null, JeusMessage_WebSocketPojo._0011);
            failIf(!isPong && message == null, JeusMessage_WebSocketPojo._0012);
            failIf(isPong && last, JeusMessage_WebSocketPojo._0013);
            failIf(message == Reader.class && last, JeusMessage_WebSocketPojo._0014);
            failIf(message == InputStream.class && last, JeusMessage_WebSocketPojo._0015);
            failIf(last && message != String.class && message != ByteBuffer.class && message != byte[].class,
                    JeusMessage_WebSocketPojo._0020);
            // The message type must count as text or binary for Util, given the declared decoders.
            if (message != null && !Util.isTextType(message, decoderClazzes) && !Util.isBinaryType(message, decoderClazzes)) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0103,
                        new Object[] { message.getName() }));
            }
            // The limit must fit in an int, but it is kept as a long for getMaxMessageSize.
            long max = method.getAnnotation(OnMessage.class).maxMessageSize();
            if (max > Integer.MAX_VALUE) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0018,
                        new Object[] { max }));
            }
            this.messageType = message;
            this.hasLast = last;
            this.pong = isPong;
            this.maxMessageSize = max;
        }

        private void failIf(boolean fault, int code) throws DeploymentException {
            if (fault) {
                throw new DeploymentException(JeusMessageBundles.getMessage(code,
                        new Object[] { method.getName(), pojoClass.getName() }));
            }
        }

        /**
         * A pong parameter wins. Otherwise the handler is text or binary according to
         * Util.isTextType, and a last flag selects a partial handler. Only the whole-message
         * handlers receive the decoders.
         */
        MessageHandler createHandler(Object pojo, Session session, List<Decoder> decoders) {
            if (pong) {
                return new PongHandler(this, pojo, session);
            } else if (Util.isTextType(messageType, decoderClazzes)) {
                return hasLast ? new TextPartialHandler(this, pojo, session)
                        : new TextWholeHandler(this, pojo, session, decoders);
            }
            return hasLast ? new BinaryPartialHandler(this, pojo, session)
                    : new BinaryWholeHandler(this, pojo, session, decoders);
        }

        /** Calls the method; a value it returns is sent back to the peer. */
        void invoke(Object pojo, Session session, Object message, boolean last) {
            try {
                // The message and the last flag are passed as the two-element array that args
                // reads.
                Object result = method.invoke(pojo, args(params, session, null, new Object[] { message, last }));
                // A ByteBuffer or byte[] result is sent as binary; any other non-null result goes
                // through sendObject.
                if (result instanceof ByteBuffer) {
                    session.getBasicRemote().sendBinary((ByteBuffer) result);
                } else if (result instanceof byte[]) {
                    session.getBasicRemote().sendBinary(ByteBuffer.wrap((byte[]) result));
                } else if (result != null) {
                    session.getBasicRemote().sendObject(result);
                }
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A handler made for an @OnMessage method; the frames read its message size limit. */
    public abstract static class MessageMethodHandler {

        final MessageMethod messageMethod;
        final Object pojo;
        final Session session;

        MessageMethodHandler(MessageMethod messageMethod, Object pojo, Session session) {
            this.messageMethod = messageMethod;
            this.pojo = pojo;
            this.session = session;
        }

        /** The @OnMessage maxMessageSize, -1 for none. */
        public long getMaxMessageSize() {
            return messageMethod.maxMessageSize;
        }
    }

    private static final class TextWholeHandler extends MessageMethodHandler implements MessageHandler.Whole<String> {
        /**
         * The session's decoder list, created in PojoEndpointServer.onOpen.
         */
        private final List<Decoder> decoders;

        TextWholeHandler(MessageMethod m, Object pojo, Session session, List<Decoder> decoders) {
            super(m, pojo, session);
            this.decoders = decoders;
        }

        @Override
        public void onMessage(String message) {
            Object value;
            try {
                value = Util.decodeText(message, messageMethod.messageType, decoders);
            } catch (Exception e) {
                throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0017), e);
            }
            // A null decode result skips the call.
            if (value != null) {
                messageMethod.invoke(pojo, session, value, true);
            }
        }
    }

    private static final class TextPartialHandler extends MessageMethodHandler implements MessageHandler.Partial<String> {
        TextPartialHandler(MessageMethod m, Object pojo, Session session) {
            super(m, pojo, session);
        }

        @Override
        public void onMessage(String message, boolean last) {
            // Each fragment goes to the method as received, without decoding.
            messageMethod.invoke(pojo, session, message, last);
        }
    }

    private static final class BinaryWholeHandler extends MessageMethodHandler implements MessageHandler.Whole<ByteBuffer> {
        private final List<Decoder> decoders;

        BinaryWholeHandler(MessageMethod m, Object pojo, Session session, List<Decoder> decoders) {
            super(m, pojo, session);
            this.decoders = decoders;
        }

        @Override
        public void onMessage(ByteBuffer message) {
            Object value;
            try {
                value = Util.decodeBinary(message, messageMethod.messageType, decoders);
            } catch (Exception e) {
                throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0017), e);
            }
            if (value != null) {
                messageMethod.invoke(pojo, session, value, true);
            }
        }
    }

    private static final class BinaryPartialHandler extends MessageMethodHandler implements MessageHandler.Partial<ByteBuffer> {
        BinaryPartialHandler(MessageMethod m, Object pojo, Session session) {
            super(m, pojo, session);
        }

        @Override
        public void onMessage(ByteBuffer message, boolean last) {
            Object value = message;
            // Copies the remaining bytes and moves the buffer's position to its limit. Example:
            // position 2 and limit 10 give an 8-byte array.
            if (messageMethod.messageType == byte[].class) {
                byte[] bytes = new byte[message.remaining()];
                message.get(bytes);
                value = bytes;
            }
            messageMethod.invoke(pojo, session, value, last);
        }
    }

    private static final class PongHandler extends MessageMethodHandler implements MessageHandler.Whole<PongMessage> {
        PongHandler(MessageMethod m, Object pojo, Session session) {
            super(m, pojo, session);
        }

        @Override
        public void onMessage(PongMessage message) {
            // last is always true. The constructor forbids a last flag on pong methods, so no
            // parameter reads it.
            messageMethod.invoke(pojo, session, message, true);
        }
    }
}
