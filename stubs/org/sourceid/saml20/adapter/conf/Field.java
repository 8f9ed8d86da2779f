// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.saml20.adapter.conf;

public class Field {
    private final String name;
    private final String value;

    public Field(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
