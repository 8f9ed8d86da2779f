// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk.oauth20;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/** A set of scope values, written space-delimited. */
public class Scope {
    private final Set<String> values;

    public Scope(String scopeStr) {
        this.values = new LinkedHashSet<>(Arrays.asList(StringUtils.split(StringUtils.defaultString(scopeStr), ' ')));
    }

    public Set<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return String.join(" ", values);
    }
}
