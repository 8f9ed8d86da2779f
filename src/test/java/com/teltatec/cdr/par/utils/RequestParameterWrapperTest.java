/*
 * Checks that RequestParameterWrapper lists each parameter name once, leaves out a name it removed
 * and includes one it added.
 */
package com.teltatec.cdr.par.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class RequestParameterWrapperTest {

    @Test
    void eachParameterIsNamedOnceAndARemovedOneNotAtAll() {
        Map<String, String[]> form = Map.of("client_id", new String[] { "client-a" }, "request_uri", new String[] { "urn:a" });
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> method.getName().equals("getParameterNames") ? Collections.enumeration(form.keySet()) : form.get(args[0]));
        RequestParameterWrapper wrapper = new RequestParameterWrapper(request);
        wrapper.removeParameter("request_uri");
        wrapper.addParameter("response_type", "code id_token");
        List<String> names = Collections.list(wrapper.getParameterNames());
        // Sorting makes the check independent of the unspecified key order of Map.of.
        Collections.sort(names);
        assertEquals(List.of("client_id", "response_type"), names);
    }
}
