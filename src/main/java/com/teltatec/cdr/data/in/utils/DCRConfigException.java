package com.teltatec.cdr.data.in.utils;

public class DCRConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public DCRConfigException(String message) {
        super(message);
    }

    public DCRConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
