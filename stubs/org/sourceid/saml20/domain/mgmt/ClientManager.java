// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.saml20.domain.mgmt;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.sourceid.oauth20.domain.DynamicOAuthClient;

public class ClientManager {
    private final Map<String, DynamicOAuthClient> clients = Collections.synchronizedMap(new HashMap<>());

    public DynamicOAuthClient getClient(String clientId) {
        return clients.get(clientId);
    }

    public void saveClient(DynamicOAuthClient client) {
        clients.put(client.getClientId(), client);
    }

    public void deleteClient(String clientId) {
        clients.remove(clientId);
    }
}
