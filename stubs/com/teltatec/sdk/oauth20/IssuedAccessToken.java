// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk.oauth20;

public class IssuedAccessToken {
    private final String tokenValue;
    private final String tokenType;
    private final long expiresAt;

    public IssuedAccessToken(String tokenValue, String tokenType, long expiresAt) {
        this.tokenValue = tokenValue;
        this.tokenType = tokenType;
        this.expiresAt = expiresAt;
    }

    public String getTokenValue() {
        return tokenValue;
    }

    public String getTokenType() {
        return tokenType;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
