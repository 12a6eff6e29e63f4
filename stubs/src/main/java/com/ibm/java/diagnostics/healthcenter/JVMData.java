/*
 * Stand-in for the diagnostics core's JVM data (com.ibm.java.diagnostics.healthcenter): the data of
 * the monitored JVM, with the connection it comes through.
 */
package com.ibm.java.diagnostics.healthcenter;

import com.ibm.java.diagnostics.common.datamodel.data.Data;
import com.ibm.java.diagnostics.healthcenter.connection.ConnectionData;

public class JVMData implements Data {

	private volatile ConnectionData connectionData;

	public ConnectionData getConnectionData() {
		return connectionData;
	}

	public void setConnectionData(ConnectionData connectionData) {
		this.connectionData = connectionData;
	}
}
