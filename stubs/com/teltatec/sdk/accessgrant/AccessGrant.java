// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk.accessgrant;

public class AccessGrant {
    private final String guid;
    private final String clientId;

    public AccessGrant(String guid, String clientId) {
        this.guid = guid;
        this.clientId = clientId;
    }

    public String getGuid() {
        return guid;
    }

    public String getClientId() {
        return clientId;
    }
}
