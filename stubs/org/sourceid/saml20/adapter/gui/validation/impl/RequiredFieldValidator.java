// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package org.sourceid.saml20.adapter.gui.validation.impl;

import org.apache.commons.lang3.StringUtils;
import org.sourceid.saml20.adapter.conf.Field;
import org.sourceid.saml20.adapter.gui.validation.FieldValidator;
import org.sourceid.saml20.adapter.gui.validation.ValidationException;

public class RequiredFieldValidator implements FieldValidator {
    @Override
    public void validate(Field field) throws ValidationException {
        if (StringUtils.isBlank(field.getValue())) {
            throw new ValidationException(field.getName() + " is required.");
        }
    }
}
