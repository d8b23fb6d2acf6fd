package com.bm.xchange.toolkit.net.http.client;

import java.io.IOException;

/**
 * The remote answered with a status or content type that the caller does not accept.
 */
public class UnexpectedResponseException extends IOException {

	/**
	 * Extends IOException, so callers that catch IOException also catch this.
	 */
	public UnexpectedResponseException(String message) {
		super(message);
	}

	public UnexpectedResponseException(String message, Throwable cause) {
		super(message, cause);
	}
}
