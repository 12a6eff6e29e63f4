package com.nortetix.exception;

/**
 * Thrown when an operation is interrupted before it completes.
 */
public class CanceledException extends Exception {

    public CanceledException(String message, Throwable cause) {
        super(message, cause);
    }
}
