/*
 * Stand-in for the diagnostics core's connection builder (com.ibm.java.diagnostics.healthcenter.connection):
 * connects to the monitored JVM's agent and hands the connection to the marshaller's data. The agent's
 * protocol can't be had here: the stand-in only opens the socket.
 */
package com.ibm.java.diagnostics.healthcenter.connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.ibm.java.diagnostics.healthcenter.JVMData;
import com.ibm.java.diagnostics.healthcenter.impl.marshalling.MarshallerImpl;

public class ConnectionDataBuilder {

	private static final int CONNECT_TIMEOUT_MILLIS = 10000;

	private final String host;
	private final int port;

	public ConnectionDataBuilder(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void connect(MarshallerImpl marshaller) throws HealthCenterConnectionException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
		} catch (IOException e) {
			throw new HealthCenterConnectionException("Cannot connect to " + host + ':' + port, e);
		}
		((JVMData) marshaller.getData(null)).setConnectionData(new ConnectionData(socket));
	}
}
