/*
 * Stand-in for the diagnostics core's connection (com.ibm.java.diagnostics.healthcenter.connection):
 * an open socket to the monitored JVM's agent.
 */
package com.ibm.java.diagnostics.healthcenter.connection;

import java.io.IOException;
import java.net.Socket;

public class ConnectionData {

	private final Socket socket;

	ConnectionData(Socket socket) {
		this.socket = socket;
	}

	public void destroyConnection() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
