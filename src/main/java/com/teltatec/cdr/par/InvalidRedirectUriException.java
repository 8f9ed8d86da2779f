/*
 * Checked exception carrying only a message, for a rejected redirect URI.
 */
package com.teltatec.cdr.par;

public class InvalidRedirectUriException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidRedirectUriException(String msg) {
		super(msg);
	}

}
