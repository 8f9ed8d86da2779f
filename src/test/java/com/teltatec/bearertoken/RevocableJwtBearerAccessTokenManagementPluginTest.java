/*
 * Checks that revoking a raw token is answered with false when the access token found for it
 * carries no identifier.
 */
package com.teltatec.bearertoken;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.teltatec.sdk.oauth20.AccessToken;
import com.teltatec.sdk.oauth20.BearerAccessTokenManagementPlugin;
import com.teltatec.sdk.oauth20.Scope;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

class RevocableJwtBearerAccessTokenManagementPluginTest {

    @Test
    void aTokenWithoutAnIdentifierIsNotReportedRevoked() {
        // A token manager whose tokens carry no identifier.
        AccessToken token = new AccessToken(null, "client-a", new Scope("cdr:registration"), Long.MAX_VALUE);
        // The proxy returns the same token from every method call, so whatever raw value is looked
        // up, the manager registered as no-identifier yields an access token with a null
        // identifier.
        MgmtFactory.getBearerAccessTokenMgmtPluginMgr().addManager("no-identifier", (BearerAccessTokenManagementPlugin) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { BearerAccessTokenManagementPlugin.class }, (proxy, method, args) -> token));
        RevocableJwtBearerAccessTokenManagementPlugin revocable = new RevocableJwtBearerAccessTokenManagementPlugin();
        Configuration configuration = new Configuration("revocable");
        // This field links the revocable plug-in to that manager by its id.
        configuration.addField(new Field("JWT Access Token Manager", "no-identifier"));
        revocable.configure(configuration);
        assertFalse(revocable.revokeAccessToken("token-without-identifier"));
    }
}
