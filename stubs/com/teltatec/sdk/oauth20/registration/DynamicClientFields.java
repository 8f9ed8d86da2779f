// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk.oauth20.registration;

public enum DynamicClientFields {
    SOFTWARE_STATEMENT("software_statement");

    private final String name;

    DynamicClientFields(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
