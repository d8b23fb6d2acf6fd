/*
 * Holds the token endpoint's answer: the type, the access token, an optional refresh token, and a
 * lifetime counted from the moment of the answer. The lifetime is zero when the site gave none.
 */
package com.bm.xchange.toolkit.net.auth.oauth.client;

import java.time.Duration;
import java.util.Optional;

/**
 * A token as the site's token endpoint answered it.
 */
public class RemoteToken {

	private final String type;
	private final String accessToken;
	private final String refreshToken;
	private final Duration expiresIn;

	public RemoteToken(String type, String accessToken, String refreshToken, Duration expiresIn) {
		this.type = type;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expiresIn = expiresIn;
	}

	public String getType() {
		return type;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Empty when the token response had no refresh_token member.
	 */
	public Optional<String> getRefreshToken() {
		return Optional.ofNullable(refreshToken);
	}

	public Duration getExpiresIn() {
		return expiresIn;
	}
}
