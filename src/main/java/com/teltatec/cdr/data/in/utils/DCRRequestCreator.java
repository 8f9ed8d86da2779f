package com.teltatec.cdr.data.in.utils;

import com.teltatec.cdr.data.in.utils.http.HttpResponseObj;
import com.teltatec.cdr.data.in.utils.http.MASSLClient;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.lang.JoseException;

/**
 * Verifies the software statement and signs the JWTs that the data recipient sends.
 */
public class DCRRequestCreator {

    private static final Log LOG = LogFactory.getLog(DCRRequestCreator.class);

    /**
     * Answers the claims of the software statement when its signature verifies against the JWKS
     * at jwksUrl and its claims are valid, else null.
     */
    public static JwtClaims verifySoftwareStatement(String softwareStatement, String jwksUrl, boolean ignoreSSLErrors) {
        try {
            HttpResponseObj jwksResponse = MASSLClient.executeHTTP(jwksUrl, "GET", null, null, null, ignoreSSLErrors, 30000);
            if (jwksResponse.getStatusCode() != 200) {
                throw new Exception("JWKS endpoint returned status code " + jwksResponse.getStatusCode());
            }
            JsonWebKeySet jwks = new JsonWebKeySet(jwksResponse.getResponseBody());
            return new JwtConsumerBuilder()
                    .setVerificationKeyResolver(new JwksVerificationKeyResolver(jwks.getJsonWebKeys()))
                    .setSkipDefaultAudienceValidation()
                    .build()
                    .processToClaims(softwareStatement);
        } catch (Exception e) {
            LOG.error("Software statement could not be verified against " + jwksUrl, e);
            return null;
        }
    }

    /**
     * Signs the claims with the private JWK: PS256 for an RSA key, ES256 for an EC key, with the
     * key's kid in the header.
     */
    public static String createRequestJWT(JwtClaims claims, String softwareId, String privateJwkJson) throws JoseException, IOException {
        PublicJsonWebKey jwk = PublicJsonWebKey.Factory.newPublicJwk(privateJwkJson);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(jwk.getPrivateKey());
        jws.setKeyIdHeaderValue(jwk.getKeyId());
        jws.setAlgorithmHeaderValue(jwk instanceof RsaJsonWebKey ? AlgorithmIdentifiers.RSA_PSS_USING_SHA256
                : AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);
        return jws.getCompactSerialization();
    }
}
