/*
 * Stand-in for the diagnostics core's exception (com.ibm.java.diagnostics.healthcenter.connection):
 * a connection to a monitored JVM could not be made.
 */
package com.ibm.java.diagnostics.healthcenter.connection;

public class HealthCenterConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public HealthCenterConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
