// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk.accessgrant;

import org.sourceid.util.log.AttributeMap;

public class AccessGrantAttributesHolder {
    private final AttributeMap extendedGrantAttrs = new AttributeMap();

    public AttributeMap getExtendedGrantAttrs() {
        return extendedGrantAttrs;
    }
}
