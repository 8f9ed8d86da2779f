// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.saml20.domain.mgmt;

public class MgmtFactory {
    private static final ClientManager CLIENT_MANAGER = new ClientManager();
    private static final AccessGrantManager ACCESS_GRANT_MANAGER = new AccessGrantManager();
    private static final BearerAccessTokenMgmtPluginManager TOKEN_MANAGER = new BearerAccessTokenMgmtPluginManager();

    public static ClientManager getClientManager() {
        return CLIENT_MANAGER;
    }

    public static AccessGrantManager getAccessGrantManager() {
        return ACCESS_GRANT_MANAGER;
    }

    public static BearerAccessTokenMgmtPluginManager getBearerAccessTokenMgmtPluginMgr() {
        return TOKEN_MANAGER;
    }
}
