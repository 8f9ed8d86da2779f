// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.saml20.domain.mgmt;

import com.teltatec.sdk.accessgrant.AccessGrant;
import com.teltatec.sdk.accessgrant.AccessGrantAttributesHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AccessGrantManager {
    private final Map<String, AccessGrant> grants = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, AccessGrantAttributesHolder> attributes = Collections.synchronizedMap(new HashMap<>());

    public AccessGrant getByGuid(String guid) {
        return grants.get(guid);
    }

    public AccessGrantAttributesHolder getGrantAttributes(String guid) {
        return attributes.get(guid);
    }

    public void saveGrant(AccessGrant grant) {
        grants.put(grant.getGuid(), grant);
        attributes.put(grant.getGuid(), new AccessGrantAttributesHolder());
    }
}
