// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.saml20.adapter.gui.validation;

import java.util.Collections;
import java.util.List;

public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;
    private final List<String> messages;

    public ValidationException(String message) {
        this(Collections.singletonList(message));
    }

    public ValidationException(List<String> messages) {
        super(String.join(" ", messages));
        this.messages = messages;
    }

    public List<String> getMessages() {
        return messages;
    }
}
