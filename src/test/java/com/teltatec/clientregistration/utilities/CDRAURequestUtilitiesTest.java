/*
 * Checks the rules that CDRAURequestUtilities applies to registration requests, updates and
 * arrangement ids, using one CDRAUConfiguration built before all tests. Requests come from the
 * fixtures in stubs/claims and are wrapped by StandIns.registration in a register-signed statement
 * and a product signature. Each refusal test alters one claim, the statement, the signing key or
 * the client, then checks the status or error code of the exception thrown. Arrangement ids are
 * checked against grants saved through the grant manager.
 */
package com.teltatec.clientregistration.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teltatec.StandIns;
import com.teltatec.cdr.par.InvalidPARException;
import com.teltatec.clientregistration.config.CDRAUConfiguration;
import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.oauth20.registration.ClientRegistrationException;

import java.util.Arrays;
import java.util.List;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.EcJwkGenerator;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.keys.EllipticCurves;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sourceid.oauth20.domain.DynamicOAuthClient;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/** The rules a registration request and an arrangement id are checked by; the register's JWKS served on localhost. */
class CDRAURequestUtilitiesTest {
    /**
     * Built once in start and shared by every test.
     */
    private static CDRAUConfiguration configuration;

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
        AlgorithmConstraints es256 = new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, "ES256");
        // The JwksHandler points at the outside server's /registration/JWKS, which holds the keys
        // the register-signed statements are checked against.
        configuration = CDRAUConfiguration.getInstance("org_id", Arrays.asList("openid", "profile"), "cdr:registration", "cdr-register",
                StandIns.host, new JwksHandler(StandIns.outside + "/registration/JWKS", es256, true), null, es256, es256, "X-CorrelationID",
                List.of("revocable"), null);
    }

    /**
     * Wraps the request as a valid one would be wrapped, so the exception comes from the altered
     * claim; registration also writes software_statement into the caller's claims.
     */
    private static ClientRegistrationException refused(JwtClaims request) {
        return assertThrows(ClientRegistrationException.class,
                () -> CDRAURequestUtilities.getProcessedRequestJWT(configuration, StandIns.registration(request), false));
    }

    @Test
    void aValidRequestGivesTheMappedClaims() throws Exception {
        JSONObject claims = CDRAURequestUtilities.getProcessedRequestJWT(configuration, StandIns.registration(StandIns.claims("registration")), false);
        assertEquals(StandIns.SOFTWARE_ID, claims.get("software_id"));
        assertEquals("budget-guide", claims.get("org_id"));
        assertEquals(List.of("http://localhost:8088/callback"), claims.get("redirect_uris"));
        assertEquals("private_key_jwt", claims.get("token_endpoint_auth_method"));
    }

    @Test
    void requestsOutsideTheRulesAreRefused() throws Exception {
        JwtClaims request = StandIns.claims("registration");
        // client_secret_basic as the token endpoint authentication method is answered with a 400.
        request.setClaim("token_endpoint_auth_method", "client_secret_basic");
        assertEquals(400, refused(request).getStatus().getStatusCode());

        request = StandIns.claims("registration");
        // A redirect URI that the statement does not list is refused with invalid_redirect_uri.
        request.setStringListClaim("redirect_uris", "http://localhost:8088/elsewhere");
        assertEquals(ClientRegistrationException.ErrorCode.invalid_redirect_uri, refused(request).getErrorCode());

        JwtClaims singleRedirectUri = StandIns.claims("statement");
        // Here the statement gives redirect_uris as one string instead of an array, and the
        // request's other URI is still refused with the same code.
        singleRedirectUri.setClaim("redirect_uris", "http://localhost:8088/callback");
        JwtClaims elsewhere = StandIns.claims("registration");
        elsewhere.setStringListClaim("redirect_uris", "http://localhost:8088/elsewhere");
        elsewhere.setClaim("software_statement", StandIns.sign("register", singleRedirectUri));
        assertEquals(ClientRegistrationException.ErrorCode.invalid_redirect_uri, assertThrows(ClientRegistrationException.class,
                () -> CDRAURequestUtilities.getProcessedRequestJWT(configuration, StandIns.sign("product", elsewhere), false)).getErrorCode());

        // Signed by the product but with no software_statement at all, since StandIns.registration
        // is bypassed.
        ClientRegistrationException withoutStatement = assertThrows(ClientRegistrationException.class,
                () -> CDRAURequestUtilities.getProcessedRequestJWT(configuration, StandIns.sign("product", StandIns.claims("registration")), false));
        assertEquals(400, withoutStatement.getStatus().getStatusCode());
    }

    @Test
    void aRequestSignedWithARevokedKeyOrOneOutsideTheProductsJwksIsRefused() throws Exception {
        JwtClaims request = StandIns.claims("registration");
        request.setClaim("software_statement", StandIns.sign("register", StandIns.claims("statement")));
        // A fresh P-256 key that the product's JWKS does not list, so the request's signature
        // matches none of the product's keys.
        String otherKey = EcJwkGenerator.generateJwk(EllipticCurves.P256).toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE);
        String requestJwt = com.teltatec.cdr.data.in.utils.DCRRequestCreator.createRequestJWT(request, null, otherKey);
        ClientRegistrationException refused = assertThrows(ClientRegistrationException.class,
                () -> CDRAURequestUtilities.getProcessedRequestJWT(configuration, requestJwt, false));
        assertEquals(400, refused.getStatus().getStatusCode());

        // The product's JWKS still lists the revoked key; the statement's revocation_uri lists it too.
        refused = assertThrows(ClientRegistrationException.class,
                () -> CDRAURequestUtilities.getProcessedRequestJWT(configuration, StandIns.sign("revoked", request), false));
        assertEquals(400, refused.getStatus().getStatusCode());
    }

    @Test
    void anUpdateMayNotCarryAnotherClientsSoftwareId() {
        DynamicOAuthClient other = new DynamicOAuthClient();
        // The client id is built from the configured prefix and a different software id, so the
        // request's SOFTWARE_ID does not match the client being modified.
        other.setClientId(CDRAURequestUtilities.getDCRClientId(configuration.getClientPrefix(), "", "another-software-id"));
        ClientRegistrationException refused = assertThrows(ClientRegistrationException.class, () -> CDRAURequestUtilities
                .processModify(configuration, other, StandIns.registration(StandIns.claims("registration")), null, ""));
        assertEquals(ClientRegistrationException.ErrorCode.invalid_software_statement, refused.getErrorCode());
    }

    @Test
    void anArrangementIdMustBeAGrantOfTheClient() throws Exception {
        // The grant belongs to client-a, so the same guid asked for by client-b below is refused
        // as not accessible rather than as not existing.
        MgmtFactory.getAccessGrantManager().saveGrant(new AccessGrant("grant-of-a", "client-a"));
        assertEquals("grant-of-a", CDRAURequestUtilities.getValidatedArrangementId("client-a", "grant-of-a", null).getGuid());
        assertEquals("could not determine client_id",
                assertThrows(InvalidPARException.class, () -> CDRAURequestUtilities.getValidatedArrangementId(null, "grant-of-a", null)).getMessage());
        assertEquals("specified arrangement_id does not exist",
                assertThrows(InvalidPARException.class, () -> CDRAURequestUtilities.getValidatedArrangementId("client-a", "unknown", null)).getMessage());
        assertEquals("specified arrangement_id is not accessible",
                assertThrows(InvalidPARException.class, () -> CDRAURequestUtilities.getValidatedArrangementId("client-b", "grant-of-a", null)).getMessage());
    }
}
