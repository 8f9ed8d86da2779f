// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.saml20.adapter.gui.validation;

import org.sourceid.saml20.adapter.conf.Configuration;

public interface ConfigurationValidator {
    void validate(Configuration configuration) throws ValidationException;
}
