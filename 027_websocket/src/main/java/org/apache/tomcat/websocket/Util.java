/*
 * Static helpers for the WebSocket code. They parse extension headers, make frame masks, convert
 * text to primitives and boxes, find the type argument an encoder, decoder or handler declares,
 * and turn text or binary messages into a requested type. decodeText and decodeBinary rely on
 * getDecoderType to pick decoders, and getTypeArgument is what all of these lookups share.
 */
package org.apache.tomcat.websocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.Extension;
import javax.websocket.MessageHandler;

import jeus.util.message.JeusMessageBundles;

import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketPojo;

/**
 * Helpers of the WebSocket implementation: header parsing, masks, and the types that messages,
 * handlers, encoders and decoders stand for.
 */
public class Util {

    private static final Random RANDOM = new SecureRandom();
    /**
     * The map goes from each primitive to its box, and isPrimitive searches its values to
     * recognise boxes.
     */
    private static final Map<Class<?>, Class<?>> BOXES = Map.of(
            boolean.class, Boolean.class, byte.class, Byte.class, char.class, Character.class,
            short.class, Short.class, int.class, Integer.class, long.class, Long.class,
            float.class, Float.class, double.class, Double.class);

    private Util() {
    }

    /**
     * Adds the extensions of one Sec-WebSocket-Extensions header, such as
     * "x-a; p=1; q, x-b", with their parameters, to the list.
     */
    public static void parseExtensionHeader(List<Extension> extensions, String header) {
        // The header is split on commas into extensions and on semicolons into parameters. For
        // "x-a; p=1; q, x-b", x-a gets p="1" and q=null, and x-b gets none. Empty names, as after
        // a trailing comma, are skipped.
        for (String item : header.split(",")) {
            String[] parts = item.split(";");
            String name = parts[0].trim();
            if (name.isEmpty()) {
                continue;
            }
            WebSocketExtension extension = new WebSocketExtension(name);
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].trim();
                int eq = part.indexOf('=');
                String paramName = (eq < 0 ? part : part.substring(0, eq)).trim();
                // Every double quote is removed from the value, so p="a" gives a.
                String paramValue = eq < 0 ? null : part.substring(eq + 1).trim().replace("\"", "");
                extension.addParameter(new Extension.Parameter() {
                    @Override
                    public String getName() {
                        return paramName;
                    }

                    @Override
                    public String getValue() {
                        return paramValue;
                    }
                });
            }
            extensions.add(extension);
        }
    }

    /** A fresh random masking key. */
    public static byte[] generateMask() {
        // The mask is four random bytes from a SecureRandom.
        byte[] mask = new byte[4];
        RANDOM.nextBytes(mask);
        return mask;
    }

    /** Strings, primitives and their boxes: sent and received as their text. */
    public static boolean isPrimitive(Class<?> clazz) {
        return clazz == String.class || clazz.isPrimitive() || BOXES.containsValue(clazz);
    }

    /** The value of text for a type that isPrimitive accepts. */
    public static Object coerceToType(Class<?> type, String value) {
        // A primitive is mapped to its box first, so one chain handles both int and Integer.
        Class<?> boxed = type.isPrimitive() ? BOXES.get(type) : type;
        if (boxed == String.class) {
            return value;
        } else if (boxed == Boolean.class) {
            // This never throws: any text other than "true" in any case gives false.
            return Boolean.valueOf(value);
        } else if (boxed == Byte.class) {
            return Byte.valueOf(value);
        } else if (boxed == Character.class) {
            // Exactly one character is required. Number parsing throws NumberFormatException, an
            // IllegalArgumentException, which decodeText turns into a DecodeException.
            if (value.length() != 1) {
                throw new IllegalArgumentException(value);
            }
            return value.charAt(0);
        } else if (boxed == Short.class) {
            return Short.valueOf(value);
        } else if (boxed == Integer.class) {
            return Integer.valueOf(value);
        } else if (boxed == Long.class) {
            return Long.valueOf(value);
        } else if (boxed == Float.class) {
            return Float.valueOf(value);
        } else if (boxed == Double.class) {
            return Double.valueOf(value);
        }
        throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketPojo._0101,
                new Object[] { value, type }));
    }

    /** The type an encoder class encodes. */
    public static Class<?> getEncoderType(Class<? extends Encoder> encoderClazz) {
        // The four encoder kinds are tried in order, and the first declared type argument wins.
        // Object.class is the result when none is found.
        for (Class<?> kind : new Class<?>[] { Encoder.Text.class, Encoder.TextStream.class,
                Encoder.Binary.class, Encoder.BinaryStream.class }) {
            Class<?> type = getTypeArgument(encoderClazz, kind);
            if (type != null) {
                return type;
            }
        }
        return Object.class;
    }

    /** The type a decoder class decodes, or null for a class of no decoder kind. */
    public static Class<?> getDecoderType(Class<?> decoderClazz) {
        for (Class<?> kind : new Class<?>[] { Decoder.Text.class, Decoder.TextStream.class,
                Decoder.Binary.class, Decoder.BinaryStream.class }) {
            Class<?> type = getTypeArgument(decoderClazz, kind);
            if (type != null) {
                return type;
            }
        }
        // A null result marks a class that is none of the four decoder kinds.
        return null;
    }

    /** The message type of a handler, from the type argument of Whole or Partial it implements. */
    public static Class<?> getMessageType(MessageHandler handler) {
        Class<?> type = getTypeArgument(handler.getClass(), MessageHandler.Whole.class);
        // Whole is checked before Partial.
        return type != null ? type : getTypeArgument(handler.getClass(), MessageHandler.Partial.class);
    }

    /** The class that clazz gives as the type argument of the generic interface iface. */
    static Class<?> getTypeArgument(Class<?> clazz, Class<?> iface) {
        // The loop climbs the superclasses up to Object and searches each class's declared generic
        // interfaces and their superinterfaces. For "class D implements Decoder.Text<Date>" the
        // result is Date.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                Class<?> found = typeArgumentOf(type, iface);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Class<?> typeArgumentOf(Type type, Class<?> iface) {
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            if (pt.getRawType() == iface) {
                Type arg = pt.getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    return (Class<?>) arg;
                }
                // For a generic argument such as List<String> the raw List is returned. A type
                // variable gives null.
                return arg instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) arg).getRawType() : null;
            }
            // For any other parameterized interface the search goes on through its raw type's
            // superinterfaces, without substituting its type arguments.
            type = pt.getRawType();
        }
        if (type instanceof Class) {
            for (Type sup : ((Class<?>) type).getGenericInterfaces()) {
                Class<?> found = typeArgumentOf(sup, iface);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** True for types a text message can be given as, with these decoders. */
    public static boolean isTextType(Class<?> type, List<Class<? extends Decoder>> decoders) {
        return isPrimitive(type) || type == Reader.class
                || hasDecoder(type, decoders, Decoder.Text.class, Decoder.TextStream.class);
    }

    /** True for types a binary message can be given as, with these decoders. */
    public static boolean isBinaryType(Class<?> type, List<Class<? extends Decoder>> decoders) {
        return type == ByteBuffer.class || type == byte[].class || type == InputStream.class
                || hasDecoder(type, decoders, Decoder.Binary.class, Decoder.BinaryStream.class);
    }

    private static boolean hasDecoder(Class<?> type, List<Class<? extends Decoder>> decoders,
                                      Class<?> kind, Class<?> streamKind) {
        for (Class<? extends Decoder> decoder : decoders) {
            // A decoder matches when it is of one of the two kinds and its decoded type can be
            // assigned to the requested type.
            if ((kind.isAssignableFrom(decoder) || streamKind.isAssignableFrom(decoder))
                    && type.isAssignableFrom(getDecoderType(decoder))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A text message as the given type; null when no decoder will decode it.
     */
    @SuppressWarnings("unchecked")
    public static Object decodeText(String message, Class<?> type, List<Decoder> decoders)
            throws DecodeException, IOException {
        // A Reader and the primitive types are served without decoders. A failed conversion
        // becomes a DecodeException carrying the message.
        if (type == Reader.class) {
            return new StringReader(message);
        } else if (isPrimitive(type)) {
            try {
                return coerceToType(type, message);
            } catch (IllegalArgumentException e) {
                throw new DecodeException(message, e.getMessage(), e);
            }
        }
        // Decoders are tried in list order, skipping those whose type does not fit. A Text decoder
        // must accept the message through willDecode, while a TextStream decoder is used without
        // that check.
        for (Decoder decoder : decoders) {
            if (!type.isAssignableFrom(getDecoderType(decoder.getClass()))) {
                continue;
            }
            if (decoder instanceof Decoder.Text) {
                if (((Decoder.Text<?>) decoder).willDecode(message)) {
                    return ((Decoder.Text<?>) decoder).decode(message);
                }
            } else if (decoder instanceof Decoder.TextStream) {
                return ((Decoder.TextStream<?>) decoder).decode(new StringReader(message));
            }
        }
        return null;
    }

    /**
     * A binary message as the given type; null when no decoder will decode it.
     */
    public static Object decodeBinary(ByteBuffer message, Class<?> type, List<Decoder> decoders)
            throws DecodeException, IOException {
        // A ByteBuffer is handed back as it is, with its position untouched.
        if (type == ByteBuffer.class) {
            return message;
        } else if (type == byte[].class || type == InputStream.class) {
            // This copies the remaining bytes and leaves the buffer's position at its limit.
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            return type == byte[].class ? bytes : new ByteArrayInputStream(bytes);
        }
        for (Decoder decoder : decoders) {
            if (!type.isAssignableFrom(getDecoderType(decoder.getClass()))) {
                continue;
            }
            if (decoder instanceof Decoder.Binary) {
                if (((Decoder.Binary<?>) decoder).willDecode(message)) {
                    return ((Decoder.Binary<?>) decoder).decode(message);
                }
            } else if (decoder instanceof Decoder.BinaryStream) {
                // A stream decoder gets a copy of the remaining bytes, which consumes the buffer.
                // Like TextStream, it is used without a willDecode check.
                byte[] bytes = new byte[message.remaining()];
                message.get(bytes);
                return ((Decoder.BinaryStream<?>) decoder).decode(new ByteArrayInputStream(bytes));
            }
        }
        return null;
    }
}
