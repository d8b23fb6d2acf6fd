package com.bm.xchange.toolkit.net.auth.oauth.client.conf;

import com.bm.xchange.toolkit.net.auth.oauth.GrantType;
import com.bm.xchange.toolkit.net.oauth.util.crypto.CodeVerifier;

import java.net.URI;
import java.time.Duration;

/**
 * The OAuth client's configuration for one sign-in.
 */
public interface OAuthClientConf {

	GrantType getGrantType();

	/**
	 * The requested scopes, separated by spaces.
	 */
	String getScope();

	/**
	 * The authorization endpoint's path on the remote site, e.g. /oauth/authorize.
	 */
	URI getAuthorizationUri();

	/**
	 * The token endpoint's path on the remote site, e.g. /oauth/token.
	 */
	URI getTokenUri();

	/**
	 * Sent in the authorization query and as the basic auth user on token requests.
	 */
	String getClientId();

	/**
	 * Sent with the client id as basic auth on every token request.
	 */
	String getClientSecret();

	/**
	 * The local redirect endpoint that the browser is sent back to, http://127.0.0.1:&lt;port&gt;/.
	 */
	URI getRedirectUri();

	/**
	 * How long the redirect endpoint waits for the browser.
	 */
	Duration getRedirectEndpointListenTimeout();

	String getRedirectHttpVersion();

	/**
	 * Its challenge goes in the authorization request and its verifier in the token request, so
	 * both must come from one instance.
	 */
	CodeVerifier getCodeVerifier();
}
