// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk.oauth20;

import com.teltatec.sdk.ConfigurablePlugin;

import java.util.Map;

import org.sourceid.saml20.adapter.attribute.AttributeValue;

public interface BearerAccessTokenManagementPlugin extends ConfigurablePlugin {
    IssuedAccessToken issueAccessToken(Map<String, AttributeValue> attributes, Scope scope, String clientId, String grantGuid);

    AccessToken validateAccessToken(String rawAccessToken);
}
