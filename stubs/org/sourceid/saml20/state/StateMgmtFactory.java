// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.saml20.state;

import org.sourceid.saml20.service.SessionRevocationService;

public class StateMgmtFactory {
    private static final SessionRevocationService SESSION_REVOCATION_SERVICE = new SessionRevocationService();

    public static SessionRevocationService getSessionRevocationService() {
        return SESSION_REVOCATION_SERVICE;
    }
}
