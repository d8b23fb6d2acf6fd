/*
 * Holds one OAuth client setup as fixed values: the constructor stores each of its ten arguments
 * in a final field, and each getter returns its field unchanged, so an instance never changes
 * after it is built. No argument is checked, so a null passed in comes back out of its getter.
 */
package com.bm.xchange.toolkit.net.auth.oauth.client.conf;

import com.bm.xchange.toolkit.net.auth.oauth.GrantType;
import com.bm.xchange.toolkit.net.oauth.util.crypto.CodeVerifier;

import java.net.URI;
import java.time.Duration;

public class OAuthClientConfImpl implements OAuthClientConf {

	private final GrantType grantType;
	private final String scope;
	private final URI authorizationUri;
	private final URI tokenUri;
	private final String clientId;
	private final String clientSecret;
	private final URI redirectUri;
	private final Duration redirectEndpointListenTimeout;
	private final String redirectHttpVersion;
	/**
	 * Every caller of getCodeVerifier gets this same verifier, and so the same S256 challenge, for
	 * as long as the instance lives.
	 */
	private final CodeVerifier codeVerifier;

	/**
	 * Arguments are matched by position; authorizationUri and tokenUri are neighbours of the same
	 * type, so swapping them still compiles.
	 */
	public OAuthClientConfImpl(GrantType grantType, String scope, URI authorizationUri, URI tokenUri, String clientId, String clientSecret, URI redirectUri, Duration redirectEndpointListenTimeout, String redirectHttpVersion, CodeVerifier codeVerifier) {
		this.grantType = grantType;
		this.scope = scope;
		this.authorizationUri = authorizationUri;
		this.tokenUri = tokenUri;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
		this.redirectEndpointListenTimeout = redirectEndpointListenTimeout;
		this.redirectHttpVersion = redirectHttpVersion;
		this.codeVerifier = codeVerifier;
	}

	@Override
	public GrantType getGrantType() {
		return grantType;
	}

	@Override
	public String getScope() {
		return scope;
	}

	@Override
	public URI getAuthorizationUri() {
		return authorizationUri;
	}

	@Override
	public URI getTokenUri() {
		return tokenUri;
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	@Override
	public String getClientSecret() {
		return clientSecret;
	}

	@Override
	public URI getRedirectUri() {
		return redirectUri;
	}

	@Override
	public Duration getRedirectEndpointListenTimeout() {
		return redirectEndpointListenTimeout;
	}

	@Override
	public String getRedirectHttpVersion() {
		return redirectHttpVersion;
	}

	@Override
	public CodeVerifier getCodeVerifier() {
		return codeVerifier;
	}
}
