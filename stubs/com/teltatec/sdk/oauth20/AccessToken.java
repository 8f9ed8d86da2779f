// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk.oauth20;

public class AccessToken {
    private final String tokenIdentifier;
    private final String clientId;
    private final Scope scope;
    private final long expiresAt;

    public AccessToken(String tokenIdentifier, String clientId, Scope scope, long expiresAt) {
        this.tokenIdentifier = tokenIdentifier;
        this.clientId = clientId;
        this.scope = scope;
        this.expiresAt = expiresAt;
    }

    public String getTokenIdentifier() {
        return tokenIdentifier;
    }

    public String getClientId() {
        return clientId;
    }

    public Scope getScope() {
        return scope;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
