// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk;

import org.sourceid.saml20.adapter.conf.Configuration;

/** What the host calls on every plug-in it loads. */
public interface ConfigurablePlugin {
    void configure(Configuration configuration);

    PluginDescriptor getPluginDescriptor();
}
