/*
 * Holds an access token's type, its value and the instant it expires, with no checks on any of
 * them.
 */
package com.bm.xchange.toolkit.net.auth.oauth.client;

import java.time.Instant;

/**
 * An access token kept on this side, until it expires.
 */
public class LocalToken {

	private final String type;
	private final String value;
	/**
	 * An absolute instant, unlike the relative lifetime that RemoteToken carries.
	 */
	private final Instant expiresAt;

	public LocalToken(String type, String value, Instant expiresAt) {
		this.type = type;
		this.value = value;
		this.expiresAt = expiresAt;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public Instant getExpiresAt() {
		return expiresAt;
	}
}
