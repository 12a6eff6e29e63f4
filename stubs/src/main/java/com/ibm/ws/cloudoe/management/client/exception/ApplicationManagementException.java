/*
 * Stand-in for the cloud management client's exception (com.ibm.ws.cloudoe.management.client):
 * an application could not be found or managed.
 */
package com.ibm.ws.cloudoe.management.client.exception;

public class ApplicationManagementException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationManagementException(String message) {
		super(message);
	}
}
