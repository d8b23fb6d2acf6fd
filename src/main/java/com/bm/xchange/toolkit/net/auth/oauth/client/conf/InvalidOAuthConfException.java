package com.bm.xchange.toolkit.net.auth.oauth.client.conf;

/**
 * Unchecked: the OAuth configuration is missing a value or holds a malformed one.
 */
public class InvalidOAuthConfException extends RuntimeException {

	/**
	 * Unchecked, so callers such as FetchTool catch it by name to report bad settings.
	 */
	public InvalidOAuthConfException(String message) {
		super(message);
	}

	public InvalidOAuthConfException(String message, Throwable cause) {
		super(message, cause);
	}
}
