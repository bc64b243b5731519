package com.jalrenor.platformfederation.client;

import com.jalrenor.platformfederation.client.model.TokenInfoModel;

import org.jfrog.access.client.token.TokenRequest;

/**
 * Interface for Token provider
 */
public interface TokenProvider {
	
	/**
     * Creates a new access token with the given request.
     *
     * @param request The token request
     * @return The created token info
     */
	TokenInfoModel createToken(TokenRequest request);
}
