package com.bm.xchange.toolkit.net.auth.oauth.client;

import java.util.Objects;

/**
 * A saved refresh token, exchanged for a new access token without the browser.
 */
public class RefreshToken {

	private final String value;

	public RefreshToken(String value) {
		// Null is rejected here, so getValue never returns null.
		this.value = Objects.requireNonNull(value);
	}

	public String getValue() {
		return value;
	}
}
