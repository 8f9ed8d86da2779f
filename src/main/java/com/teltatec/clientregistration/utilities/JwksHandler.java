package com.teltatec.clientregistration.utilities;

import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;

import java.io.IOException;
import java.security.Key;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.jose4j.lang.JoseException;
import org.jose4j.lang.UnresolvableKeyException;

/**
 * Resolves JWT verification keys from the keys published at a JWKS URL.
 */
public class JwksHandler
{
	private final String jwksUrl;

	public JwksHandler(String jwksUrl, AlgorithmConstraints signatureConstraint, boolean enableRevokedJwksValidation) {
		this.jwksUrl = jwksUrl;
	}

	/**
	 * With revoked-key validation and a revoked JWKS URI, a key that the revoked JWKS also lists is
	 * refused, as is every key while that JWKS cannot be read.
	 */
	public VerificationKeyResolver createVerificationKeyResolver(String jwt, String revokedJwksUri, boolean enableRevokedJwksValidation) {
		VerificationKeyResolver resolver = new HttpsJwksVerificationKeyResolver(new HttpsJwks(jwksUrl));
		if (!enableRevokedJwksValidation || StringUtils.isEmpty(revokedJwksUri)) {
			return resolver;
		}
		HttpsJwks revokedJwks = new HttpsJwks(revokedJwksUri);
		return (jws, nestingContext) -> {
			Key key = resolver.resolveKey(jws, nestingContext);
			List<JsonWebKey> revokedKeys;
			try {
				revokedKeys = revokedJwks.getJsonWebKeys();
			} catch (JoseException | IOException e) {
				throw new UnresolvableKeyException("Unable to read the revoked keys at " + revokedJwksUri, e);
			}
			for (JsonWebKey revokedKey : revokedKeys) {
				if (key.equals(revokedKey.getKey())) {
					throw new UnresolvableKeyException("The key " + jws.getKeyIdHeaderValue() + " is revoked");
				}
			}
			return key;
		};
	}

	public void handleInvalidJwtException(InvalidJwtException e) throws ClientRegistrationException {
		throw new ClientRegistrationException(Response.Status.BAD_REQUEST, ClientRegistrationException.ErrorCode.invalid_client_metadata, e.getMessage());
	}
}
