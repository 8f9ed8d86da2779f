package com.teltatec.clientregistration.utilities;

import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;

import javax.ws.rs.core.Response;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;

/**
 * Resolves JWT verification keys from the keys published at a JWKS URL.
 */
public class JwksHandler
{
	private final String jwksUrl;

	public JwksHandler(String jwksUrl, AlgorithmConstraints signatureConstraint, boolean enableRevokedJwksValidation) {
		this.jwksUrl = jwksUrl;
	}

	public VerificationKeyResolver createVerificationKeyResolver(String jwt, String revokedJwksUri, boolean enableRevokedJwksValidation) {
		return new HttpsJwksVerificationKeyResolver(new HttpsJwks(jwksUrl));
	}

	public void handleInvalidJwtException(InvalidJwtException e) throws ClientRegistrationException {
		throw new ClientRegistrationException(Response.Status.BAD_REQUEST, ClientRegistrationException.ErrorCode.invalid_client_metadata, e.getMessage());
	}
}
