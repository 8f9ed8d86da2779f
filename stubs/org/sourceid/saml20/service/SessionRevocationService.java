// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.saml20.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The revoked session reference identifiers (here: token identifiers). */
public class SessionRevocationService {
    private final Map<String, RevokedSriInfo> revoked = new ConcurrentHashMap<>();

    public void addRevokedSri(String sri) {
        revoked.put(sri, new RevokedSriInfo());
    }

    public RevokedSriInfo getRevokedSriInfo(String sri) {
        return revoked.get(sri);
    }
}
