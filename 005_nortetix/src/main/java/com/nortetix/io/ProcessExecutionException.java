package com.nortetix.io;

/**
 * Thrown when a command cannot be run or ends with a non-zero exit status. The message holds the command's output.
 */
public class ProcessExecutionException extends Exception {

    public ProcessExecutionException(String message) {
        super(message);
    }

    public ProcessExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
