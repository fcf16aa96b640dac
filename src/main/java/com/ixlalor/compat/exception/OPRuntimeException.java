package com.ixlalor.compat.exception;

/**
 * Thrown by the compat classes when a hidden platform API is not supported on the running system.
 */
public class OPRuntimeException extends RuntimeException {

    /**
     * Initialize new OPRuntimeException instance.
     * @param message Message.
     */
    public OPRuntimeException(String message) {
        // Unchecked, so callers of the compat classes are not forced to catch it.
        super(message);
    }
}
