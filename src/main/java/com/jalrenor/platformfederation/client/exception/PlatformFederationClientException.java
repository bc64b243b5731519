/*
 * Unchecked base exception for federation client errors, extended by the not-enabled exception, so
 * callers need not declare it.
 */
package com.jalrenor.platformfederation.client.exception;

public class PlatformFederationClientException extends RuntimeException {
    public PlatformFederationClientException(String msg) {
        super(msg);
    }

    /**
     * Keeps the wrapped cause so its stack trace survives.
     */
    public PlatformFederationClientException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
