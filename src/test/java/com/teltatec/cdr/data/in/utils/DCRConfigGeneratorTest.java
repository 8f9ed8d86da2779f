/*
 * Runs DCRConfigGenerator against the host server with the mTLS key store from conf/. It then
 * checks the status recorded for the first data holder: active after a registration or an update,
 * and failed, with the host's status code and error, when the registration is refused.
 */
package com.teltatec.cdr.data.in.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teltatec.StandIns;
import com.teltatec.cdr.data.in.utils.http.KeyStoreCreator;
import com.teltatec.clientregistration.utilities.CDRAURequestUtilities;

import java.util.List;

import org.jose4j.jwt.JwtClaims;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

/** The data recipient tool, run through its public constructor against the host stand-in. */
class DCRConfigGeneratorTest {

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
    }

    /**
     * Builds a fresh register-signed statement on each call, so a second call on the same config
     * runs the flow again against a client that now exists.
     */
    private static JSONObject holder(JSONObject config) throws Exception {
        JwtClaims claims = StandIns.claims("statement");
        // "???" puts a '_' into the base64url payload
        claims.setClaim("client_description", "???");
        String statement = StandIns.sign("register", claims);
        return new DCRConfigGenerator(statement, true, StandIns.outside + "/registration/JWKS", false, config,
                KeyStoreCreator.getKeyStore("P@ssword1", "conf/cdr-mtls.p12", new String[] { "conf/cdr-rootca.pem" }, "JKS"), "P@ssword1")
                .getUpdatedConfiguration().getJSONArray("data_holders").getJSONObject(0);
    }

    @Test
    void registersTheRecipientThenUpdatesIt() throws Exception {
        JSONObject config = new JSONObject(StandIns.read("conf/data-in-config-update.json"));
        JSONObject holder = holder(config);
        // The expected client id comes from getDCRClientId with the cdr- prefix, an empty second
        // part and SOFTWARE_ID.
        String clientId = CDRAURequestUtilities.getDCRClientId("cdr-", "", StandIns.SOFTWARE_ID);
        assertEquals("active", holder.getString("status"));
        assertEquals(clientId, holder.getString("client_id"));
        // The endpoint must carry the host URL chosen at start, not a fixed port.
        assertEquals(StandIns.host + "/as/token.oauth2", holder.getJSONObject("openid-configuration").getString("token_endpoint"));

        // org_id cannot be updated: a PUT leaves it, where a new registration would set it again.
        MgmtFactory.getClientManager().getClient(clientId).addClientMetadataValues("org_id", List.of("kept"));
        assertEquals("active", holder(config).getString("status"));
        assertEquals(List.of("kept"), MgmtFactory.getClientManager().getClient(clientId).getClientMetadataValues("org_id"));
    }

    @Test
    void aRefusedRegistrationMarksTheHolderFailed() throws Exception {
        JSONObject config = new JSONObject(StandIns.read("conf/data-in-config-update.json"));
        // A redirect URI that the statement does not list makes the host refuse the registration.
        // The generator records the 400 and its error on the holder rather than throwing.
        config.put("redirect_uris", new JSONArray(List.of("http://localhost:8088/elsewhere")));
        JSONObject holder = holder(config);
        assertEquals("failed", holder.getString("status"));
        assertEquals(400, holder.getInt("status-statuscode"));
        assertEquals("invalid_redirect_uri", holder.getString("status-error"));
    }
}
