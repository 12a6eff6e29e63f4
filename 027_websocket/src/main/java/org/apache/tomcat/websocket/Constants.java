package org.apache.tomcat.websocket;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants shared by the WebSocket implementation.
 */
public class Constants {

    public static final Charset ISO_8859_1 = StandardCharsets.ISO_8859_1;
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    /** Frame opcodes. */
    public static final byte OPCODE_CONTINUATION = 0x00;
    public static final byte OPCODE_TEXT = 0x01;
    public static final byte OPCODE_BINARY = 0x02;
    public static final byte OPCODE_CLOSE = 0x08;
    public static final byte OPCODE_PING = 0x09;
    public static final byte OPCODE_PONG = 0x0A;

    /** Largest payload of a control frame. */
    public static final int MAX_CONTROL_PAYLOAD = 125;

    /** User property that carries a POJO endpoint's method mapping in its endpoint config. */
    public static final String POJO_METHOD_MAPPING_KEY = "jeus.websocket.pojo.PojoEndpoint.methodMapping";

    private Constants() {
    }
}
