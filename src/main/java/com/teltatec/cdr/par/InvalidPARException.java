package com.teltatec.cdr.par;

public class InvalidPARException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public InvalidPARException(String errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

}
