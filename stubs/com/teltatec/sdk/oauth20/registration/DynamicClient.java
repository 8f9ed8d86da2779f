// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk.oauth20.registration;

import java.util.List;
import java.util.Set;

public interface DynamicClient {
    String getClientId();

    void setClientId(String clientId);

    String getSoftwareStatement();

    Set<String> getGrantTypes();

    void setGrantTypes(Set<String> grantTypes);

    void setScopes(List<String> scopes);

    void addClientMetadataValues(String name, List<String> values);

    List<String> getClientMetadataValues(String name);
}
