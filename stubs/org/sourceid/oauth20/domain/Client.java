// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.oauth20.domain;

import java.util.LinkedHashSet;
import java.util.Set;

public class Client {
    private String clientId;
    private Set<String> redirectUris = new LinkedHashSet<>();

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Set<String> getRedirectUris() {
        return redirectUris;
    }

    public void setRedirectUris(Set<String> redirectUris) {
        this.redirectUris = redirectUris;
    }
}
