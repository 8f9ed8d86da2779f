// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk.oauth20.registration;

import com.teltatec.sdk.ConfigurablePlugin;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface DynamicClientRegistrationPlugin extends ConfigurablePlugin {
    void processPlugin(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient,
            Map<String, Object> inParameters) throws ClientRegistrationException;

    void processPluginUpdate(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient,
            DynamicClient existingDynamicClient, Map<String, Object> inParameters) throws ClientRegistrationException;

    void processPluginDelete(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient,
            Map<String, Object> inParameters) throws ClientRegistrationException;

    void processPluginGet(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient,
            Map<String, Object> inParameters) throws ClientRegistrationException;
}
