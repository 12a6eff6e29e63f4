/*
 * Stand-in for the diagnostics core's connection factory
 * (com.ibm.java.diagnostics.healthcenter.impl.marshalling.connection): a connection to a Bluemix
 * application goes to the local end of its tunnel, 127.0.0.1 on the tunnel's port.
 */
package com.ibm.java.diagnostics.healthcenter.impl.marshalling.connection;

import com.ibm.java.diagnostics.healthcenter.connection.ConnectionDataBuilder;

public class ConnectionDataFactoryImpl {

	public ConnectionDataBuilder createConnectionData(ConnectionProperties properties) {
		return new ConnectionDataBuilder("127.0.0.1", properties.getBlueMixPort());
	}
}
