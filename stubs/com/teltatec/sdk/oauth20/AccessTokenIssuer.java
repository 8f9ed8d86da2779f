// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk.oauth20;

import java.util.HashMap;
import java.util.Map;

import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.domain.mgmt.MgmtFactory;

public class AccessTokenIssuer {
    /** Issues a token through the access token manager atmId and answers its value. */
    public static String issueToken(Map<String, Object> attributes, String scope, String clientId, String atmId) {
        Map<String, AttributeValue> values = new HashMap<>();
        attributes.forEach((name, value) -> values.put(name, new AttributeValue(String.valueOf(value))));
        return MgmtFactory.getBearerAccessTokenMgmtPluginMgr()
                .issueAccessToken(atmId, values, new Scope(scope), MgmtFactory.getClientManager().getClient(clientId), null)
                .getTokenValue();
    }
}
