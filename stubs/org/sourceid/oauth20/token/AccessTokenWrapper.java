// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.oauth20.token;

import com.teltatec.sdk.oauth20.AccessToken;

public class AccessTokenWrapper {
    private final AccessToken accessToken;

    public AccessTokenWrapper(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
