// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.saml20.adapter.gui;

public class CheckBoxFieldDescriptor extends FieldDescriptor {
    public CheckBoxFieldDescriptor(String name, String description) {
        super(name, description);
    }
}
