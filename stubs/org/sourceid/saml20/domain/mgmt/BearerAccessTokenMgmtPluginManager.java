// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.saml20.domain.mgmt;

import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.oauth20.AccessToken;
import com.teltatec.sdk.oauth20.BearerAccessTokenManagementPlugin;
import com.teltatec.sdk.oauth20.IssuedAccessToken;
import com.teltatec.sdk.oauth20.Scope;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sourceid.oauth20.domain.Client;
import org.sourceid.oauth20.token.AccessTokenWrapper;
import org.sourceid.saml20.adapter.attribute.AttributeValue;

/** The access token managers of the host, by id. */
public class BearerAccessTokenMgmtPluginManager {
    private final Map<String, BearerAccessTokenManagementPlugin> managers = new HashMap<>();

    public void addManager(String atmId, BearerAccessTokenManagementPlugin manager) {
        managers.put(atmId, manager);
    }

    public IssuedAccessToken issueAccessToken(String atmId, Map<String, AttributeValue> attributes, Scope scope, Client client, AccessGrant accessGrant) {
        return managers.get(atmId).issueAccessToken(attributes, scope,
                client == null ? null : client.getClientId(), accessGrant == null ? null : accessGrant.getGuid());
    }

    /** Answers the token as the first of the managers that accepts it, else null. */
    public AccessTokenWrapper validateAccessToken(List<String> atmIds, String rawAccessToken) {
        for (String atmId : atmIds) {
            AccessToken accessToken = managers.get(atmId).validateAccessToken(rawAccessToken);
            if (accessToken != null) {
                return new AccessTokenWrapper(accessToken);
            }
        }
        return null;
    }
}
