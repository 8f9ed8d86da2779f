// Stand-in for the host authorization server's SDK (not served by any registry): plain and in memory.
package com.teltatec.sdk.oauth20.registration;

import javax.ws.rs.core.Response;

public class ClientRegistrationException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum ErrorCode {
        invalid_redirect_uri, invalid_client_metadata, invalid_software_statement, unauthorized, internal_error
    }

    private final Response.Status status;
    private final ErrorCode errorCode;

    public ClientRegistrationException(Response.Status status, ErrorCode errorCode, String description) {
        super(description);
        this.status = status;
        this.errorCode = errorCode;
    }

    public Response.Status getStatus() {
        return status;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
