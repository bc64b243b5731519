package com.jalrenor.platformfederation.client.exception;

/**
 * Exception thrown when the JFrog Platform Federation feature is not enabled.
 */
public class FederationNotEnabledException extends PlatformFederationClientException {
    /**
     * Unchecked via its parent, so callers need not declare it.
     */
    public FederationNotEnabledException(String msg) {
        super(msg);
    }

    public FederationNotEnabledException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
