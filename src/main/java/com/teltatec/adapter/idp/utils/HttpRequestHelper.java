/*
 * Picks the client-facing host for a request: the value of a forwarding header (X-Forwarded-Host
 * unless another name is given) when it is non-empty, otherwise the standard Host header.
 */
package com.teltatec.adapter.idp.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class HttpRequestHelper {
    private static String DEFAULT_HOST_HEADER = "X-Forwarded-Host";

    public static String getOriginalHostHeader(HttpServletRequest request, String hostHeader) {
        if (hostHeader == null) {
            hostHeader = DEFAULT_HOST_HEADER;
        }
        if (!StringUtils.isEmpty(request.getHeader(hostHeader))) {
            return request.getHeader(hostHeader);
        }
        return request.getHeader("Host");
    }
}
