/*
 * Stand-in for the cloud management client's exception (com.ibm.ws.cloudoe.management.client):
 * a tunnel to an application could not be opened.
 */
package com.ibm.ws.cloudoe.management.client.exception;

public class ClientProxyException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientProxyException(String message, Throwable cause) {
		super(message, cause);
	}
}
