/*
 * Checked exception that carries a message together with its underlying cause.
 */
package com.sap.businessone.sld.cipher.exception;

public class CipherException extends Exception {

	private static final long serialVersionUID = 1L;

	public CipherException(String message, Throwable cause) {
		super(message, cause);
	}
}
