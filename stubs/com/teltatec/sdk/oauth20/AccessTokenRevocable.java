// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk.oauth20;

public interface AccessTokenRevocable {
    AccessToken getAccessToken(String rawAccessToken);

    boolean revokeAccessToken(String rawAccessToken);

    void revokeAllAccessTokens(String accessGrantGuid);

    void revokeAllAccessTokensByClient(String clientId);
}
