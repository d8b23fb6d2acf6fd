package com.bm.xchange.toolkit.net.http.client.auth;

import java.io.IOException;

/**
 * The remote refused to sign the user in, or the sign-in could not be completed.
 */
public class AuthenticationFailedException extends IOException {

	/**
	 * Extends IOException, so callers that catch IOException also catch this.
	 */
	public AuthenticationFailedException(String message) {
		super(message);
	}

	public AuthenticationFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
