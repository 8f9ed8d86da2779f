// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.oauth20.validate;

import javax.servlet.http.HttpServletRequest;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.sourceid.oauth20.domain.DynamicOAuthClient;
import org.sourceid.oauth20.protocol.Parameters;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/** Authenticates a client by its private_key_jwt client assertion. */
public class ClientJwtValidator {
    /**
     * Answers the client whose JWKS verifies the request's client_assertion, with iss and sub the
     * client id, this host (its base URL, token endpoint or the called URL) as audience and an
     * expiry not passed; else null.
     */
    public DynamicOAuthClient getValidClient(HttpServletRequest request) {
        String assertion = request.getParameter("client_assertion");
        String clientId = request.getParameter(Parameters.CLIENT_ID);
        DynamicOAuthClient client = MgmtFactory.getClientManager().getClient(clientId);
        if (assertion == null || client == null || client.getJwksUrl() == null) {
            return null;
        }
        String url = request.getRequestURL().toString();
        String base = url.substring(0, url.length() - request.getRequestURI().length());
        try {
            new JwtConsumerBuilder()
                    .setRequireExpirationTime()
                    .setExpectedIssuer(clientId)
                    .setExpectedSubject(clientId)
                    .setExpectedAudience(base, base + "/as/token.oauth2", url)
                    .setVerificationKeyResolver(new HttpsJwksVerificationKeyResolver(new HttpsJwks(client.getJwksUrl())))
                    .build()
                    .process(assertion);
            return client;
        } catch (InvalidJwtException e) {
            return null;
        }
    }
}
