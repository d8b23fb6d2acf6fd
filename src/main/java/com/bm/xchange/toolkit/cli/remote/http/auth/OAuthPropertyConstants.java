/*
 * Names the keys read from and written to the OAuth properties file, plus "oauth", the default
 * file name used when the bootstrap configuration names none. The grant type, scope, client id,
 * client secret and the three redirect keys are required when the client configuration is built. A
 * missing one raises InvalidOAuthConfException.
 */
package com.bm.xchange.toolkit.cli.remote.http.auth;

public final class OAuthPropertyConstants {

	public static final String OAUTH_CONF = "oauth";

	public static final String GRANT_TYPE_PROP = "grant.type";
	public static final String SCOPE_PROP = "scope";
	public static final String HOST_NAME_PROP = "host.name";
	public static final String CLIENT_ID_PROP = "client.id";
	public static final String CLIENT_NAME_PROP = "client.name";
	public static final String CLIENT_SECRET_PROP = "client.secret";
	public static final String SOFTWARE_VERSION_PROP = "software.version";
	public static final String REGISTRATION_CLIENT_URI_PROP = "registration.client.uri";
	public static final String REGISTRATION_ACCESS_TOKEN_PROP = "registration.access.token";

	public static final String REDIRECT_PORT_PROP = "endpoint.redirection.port";
	/**
	 * The value is parsed as a whole number of milliseconds.
	 */
	public static final String REDIRECT_TIMEOUT_PROP = "endpoint.redirection.listen.timeout";
	public static final String REDIRECT_HTTP_VERSION_PROP = "endpoint.redirection.http.version";

	private OAuthPropertyConstants() {

	}
}
