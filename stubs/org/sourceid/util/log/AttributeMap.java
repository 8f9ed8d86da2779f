// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.util.log;

import java.util.HashMap;

import org.sourceid.saml20.adapter.attribute.AttributeValue;

public class AttributeMap extends HashMap<String, AttributeValue> {
    private static final long serialVersionUID = 1L;
}
