// Stand-in for the vendor's compat SDK's exception (com.oplus.compat.utils.util.UnSupportedApiVersionException),
// which does not ship with the app.
package com.oplus.compat.utils.util;

/**
 * Thrown when a compat call is not supported on the running OS version.
 */
public class UnSupportedApiVersionException extends Exception {

    /**
     * Create the exception with a message.
     */
    public UnSupportedApiVersionException(String message) {
        super(message);
    }
}
