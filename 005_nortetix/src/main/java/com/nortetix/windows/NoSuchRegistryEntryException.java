package com.nortetix.windows;

/**
 * Thrown when a registry key or value does not exist.
 */
public class NoSuchRegistryEntryException extends Exception {

    public NoSuchRegistryEntryException(String message, Throwable cause) {
        super(message, cause);
    }
}
