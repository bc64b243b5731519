package org.jfrog.access.client.token;

import lombok.Builder;
import lombok.Value;

/**
 * Stand-in for JFrog Access client's token request (not served here): the token's lifetime in seconds.
 */
@Value
@Builder
public class TokenRequest {
    long expiresIn;
}
