/*
 * Holds the dotted logger names for the WebSocket code, each built by adding a suffix to one
 * shared base, and a lookup that returns the named logger as a JeusLogger.
 */
package org.apache.tomcat.websocket.logger;

import jeus.util.logging.JeusLogger;

/**
 * Logger names used by the WebSocket implementation
 */
public class WebSocketLoggers {

	private static final String BASE = "jeus.websocket";
	public static final String DEFAULT = BASE;
	public static final String REMOTE_ENDPOINT = BASE+".remote";
	public static final String FRAME = BASE+".frame";
	public static final String SERVER = BASE+".server";
	public static final String POJO = BASE+".pojo";
	public static final String SESSION = BASE+".session";
	public static final String DISTRIBUTED_SESSION = SESSION+".distributed";
	
	public static JeusLogger getLogger(String name) {
		// Throws ClassCastException if the logger found for the name is not a JeusLogger.
		return (JeusLogger) JeusLogger.getLogger(name);
	}

}
