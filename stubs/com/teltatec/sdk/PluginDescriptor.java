// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk;

import java.util.Map;

public class PluginDescriptor {
    private final GuiConfigDescriptor guiConfigDescriptor;

    public PluginDescriptor(String type, Object plugin, GuiConfigDescriptor guiConfigDescriptor, String version) {
        this.guiConfigDescriptor = guiConfigDescriptor;
    }

    public void setMetadata(Map<String, Object> metadata) {
    }

    public GuiConfigDescriptor getGuiConfigDescriptor() {
        return guiConfigDescriptor;
    }
}
