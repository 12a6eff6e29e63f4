package com.ibm.java.diagnostics.healthcenter.impl.bluemix;

/**
 * A failure to reach an application through Bluemix, with a message for the user.
 */
public class BlueMixClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public BlueMixClientException(String message) {
		super(message);
	}
}
