package com.teltatec;

import static com.teltatec.StandIns.body;
import static com.teltatec.StandIns.claims;
import static com.teltatec.StandIns.clientPost;
import static com.teltatec.StandIns.host;
import static com.teltatec.StandIns.registration;
import static com.teltatec.StandIns.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teltatec.cdr.adminapi.CDRAdminAPIServlet;
import com.teltatec.cdr.par.PARRequestServlet;
import com.teltatec.clientregistration.utilities.CDRAURequestUtilities;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.jose4j.jwt.JwtClaims;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

import standin.HostStandIn;

/** Each job of the plug-ins and servlets, run through the host stand-in as a client would. */
class HostJobsTest {
    private static final String JWT = "application/jwt";
    private static final String AUTHORIZATION = "Authorization";

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
    }

    private static HttpResponse<String> register(JwtClaims request) throws Exception {
        return send("POST", host + "/as/clients.oauth2", registration(request), "Content-Type", JWT);
    }

    private static String register() throws Exception {
        HttpResponse<String> response = register(claims("registration"));
        assertEquals(201, response.statusCode(), response.body());
        return (String) body(response).get("client_id");
    }

    private static JSONObject token(String clientId) throws Exception {
        HttpResponse<String> response = clientPost("/as/token.oauth2", clientId, "grant_type", "client_credentials", "scope", "cdr:registration openid");
        assertEquals(200, response.statusCode(), response.body());
        return body(response);
    }

    @Test
    void registrationMakesTheClientIdFromTheSoftwareId() throws Exception {
        assertEquals(CDRAURequestUtilities.getDCRClientId("cdr-", "", StandIns.SOFTWARE_ID), register());

        JwtClaims elsewhere = claims("registration");
        elsewhere.setStringListClaim("redirect_uris", "http://localhost:8088/elsewhere");
        HttpResponse<String> refused = register(elsewhere);
        assertEquals(400, refused.statusCode());
        assertEquals("invalid_redirect_uri", body(refused).get("error"));

        assertEquals(415, send("POST", host + "/as/clients.oauth2", registration(claims("registration")), "Content-Type", "application/json").statusCode());
    }

    @Test
    void tokenCarriesTheGrantAsArrangementId() throws Exception {
        JSONObject token = token(register());
        assertNotNull(token.get("access_token"));
        assertEquals("cdr:registration openid", token.get("scope"));
        assertNotNull(MgmtFactory.getAccessGrantManager().getByGuid((String) token.get("cdr_arrangement_id")));
    }

    @Test
    void managementReadsUpdatesAndDeletesOnlyFromTheRegisteringHost() throws Exception {
        String clientId = register();
        String bearer = "Bearer " + token(clientId).get("access_token");
        String client = host + "/as/clients.oauth2/" + clientId;
        assertEquals(200, send("GET", client, null, AUTHORIZATION, bearer).statusCode());
        assertEquals(403, send("GET", client, null, AUTHORIZATION, bearer, "X-Forwarded-Host", "other.example").statusCode());

        JwtClaims update = claims("registration");
        update.setClaim("id_token_signed_response_alg", "PS256");
        HttpResponse<String> updated = send("PUT", client, registration(update), "Content-Type", JWT, AUTHORIZATION, bearer);
        assertEquals(200, updated.statusCode(), updated.body());
        assertEquals("PS256", body(updated).get("id_token_signed_response_alg"));

        assertEquals(204, send("DELETE", client, null, AUTHORIZATION, bearer).statusCode());
        assertEquals(404, send("GET", client, null, AUTHORIZATION, bearer).statusCode());
    }

    @Test
    void aRevokedTokenIsInactiveAndRefused() throws Exception {
        String clientId = register();
        String token = (String) token(clientId).get("access_token");
        assertEquals(true, body(clientPost("/as/introspect.oauth2", clientId, "token", token)).get("active"));
        assertEquals(200, clientPost("/as/revoke_token.oauth2", clientId, "token", token).statusCode());
        assertEquals(false, body(clientPost("/as/introspect.oauth2", clientId, "token", token)).get("active"));
        assertEquals(401, send("GET", host + "/as/clients.oauth2/" + clientId, null, AUTHORIZATION, "Bearer " + token).statusCode());
    }

    private static HttpResponse<String> par(String clientId, JwtClaims requestObject) throws Exception {
        return clientPost("/as/par.oauth2", clientId, "request", StandIns.sign("product", requestObject), "response_type", "code id_token");
    }

    private static JwtClaims requestObject(String clientId) throws Exception {
        JwtClaims requestObject = claims("request-object");
        requestObject.setClaim("client_id", clientId);
        // "???" puts a '_' into the base64url payload
        requestObject.setClaim("state", "???");
        return requestObject;
    }

    @Test
    void parDropsTheRequestOffUnderARequestUri() throws Exception {
        String clientId = register();
        HttpResponse<String> response = par(clientId, requestObject(clientId));
        assertEquals(201, response.statusCode(), response.body());
        String reference = body(response).get("request_uri").toString().replace("urn:ietf:params:oauth:request_uri:", "");
        JSONObject dropped = body(send("GET", host + "/ext/ref/pickup?REF=" + reference, null,
                "ping.uname", "par-client", "ping.pwd", "par-secret", "ping.instanceId", "par-adapter"));
        assertEquals(clientId, dropped.get("client_id"));
        assertEquals("code id_token", dropped.get("response_type"));

        JwtClaims withoutOpenId = requestObject(clientId);
        withoutOpenId.setClaim("scope", "bank:accounts.basic:read");
        response = par(clientId, withoutOpenId);
        assertEquals(400, response.statusCode());
        assertEquals("invalid_request_object", body(response).get("error"));

        JwtClaims arrangement = requestObject(clientId);
        arrangement.setClaim("cdr_arrangement_id", "unknown");
        assertEquals(400, par(clientId, arrangement).statusCode());
        arrangement.setClaim("cdr_arrangement_id", token(clientId).get("cdr_arrangement_id"));
        assertEquals(201, par(clientId, arrangement).statusCode());

        response = clientPost("/as/par.oauth2", clientId, "request", "not-a-jwt", "response_type", "code id_token");
        assertEquals(400, response.statusCode());
        assertEquals("invalid_request_object", body(response).get("error"));
    }

    @Test
    void parAnswersAServerErrorWhenTheDropOffFails() throws Exception {
        String clientId = register();
        // The outside stand-in has no reference store: the drop-off gets a 404.
        String par = StandIns.serve(new PARRequestServlet(), Map.of("PFBaseURL", StandIns.outside));
        JwtClaims assertion = claims("assertion");
        assertion.setAudience(par);
        assertion.setIssuer(clientId);
        assertion.setSubject(clientId);
        String form = "client_id=" + clientId + "&client_assertion=" + StandIns.sign("product", assertion)
                + "&request=" + StandIns.sign("product", requestObject(clientId));
        HttpResponse<String> response = send("POST", par, form, "Content-Type", "application/x-www-form-urlencoded");
        assertEquals(500, response.statusCode());
        assertEquals("server_error", body(response).get("error"));
    }

    @Test
    void adminRefreshRemovesNextUpdateFromEveryScimResource() throws Exception {
        String admin = host + "/admin/register/metadata";
        String bearer = "Bearer " + StandIns.sign("register", claims("admin"));
        String refresh = "{\"data\":{\"action\":\"REFRESH\"}}";
        assertEquals(401, send("POST", admin, refresh).statusCode());
        assertEquals(400, send("POST", admin, "{}", AUTHORIZATION, bearer).statusCode());
        assertEquals(200, send("POST", admin, refresh, AUTHORIZATION, bearer).statusCode());

        JSONArray resources = (JSONArray) body(send("GET", StandIns.outside + "/scim/v2/Endpoints", null, AUTHORIZATION, "Bearer any")).get("Resources");
        assertEquals(2, resources.size());
        for (Object resource : resources) {
            assertFalse(((JSONObject) resource).containsKey("next-update"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void withoutAnExpectedAudienceAnAdminCallWithoutAudIsAccepted() throws Exception {
        Map<String, String> settings = new HashMap<>((JSONObject) StandIns.json("stubs/host.json").get("admin"));
        settings.remove("EXPECTED_JWT_AUDIENCE");
        JwtClaims claims = claims("admin");
        claims.unsetClaim("aud");
        assertEquals(200, send("POST", StandIns.serve(new CDRAdminAPIServlet(), settings), "{\"data\":{\"action\":\"REFRESH\"}}",
                AUTHORIZATION, "Bearer " + StandIns.sign("register", claims)).statusCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    void settingsWithoutASignatureAlgorithmStopTheHost() throws Exception {
        JSONObject settings = StandIns.json("stubs/host.json");
        ((JSONObject) settings.get("dcr")).put("ECDSA", "false");
        ValidationException refused = assertThrows(ValidationException.class, () -> HostStandIn.start(settings));
        assertEquals("At least one of the signature algorithms should be selected.", refused.getMessage());
    }
}
