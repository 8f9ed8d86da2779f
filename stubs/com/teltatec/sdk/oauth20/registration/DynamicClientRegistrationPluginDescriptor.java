// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk.oauth20.registration;

import com.teltatec.sdk.GuiConfigDescriptor;
import com.teltatec.sdk.PluginDescriptor;

public class DynamicClientRegistrationPluginDescriptor extends PluginDescriptor {
    public DynamicClientRegistrationPluginDescriptor(String type, Object plugin, GuiConfigDescriptor guiConfigDescriptor, String version) {
        super(type, plugin, guiConfigDescriptor, version);
    }

    public void setSupportsExtendedContract(boolean supportsExtendedContract) {
    }
}
