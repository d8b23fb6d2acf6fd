/*
 * Holds OAuth endpoint paths without a host; the authorize and token paths are parsed as relative
 * URIs.
 */
package com.bm.xchange.toolkit.cli.remote.http.auth;

public final class EndpointURIConstants {

	public static final String AUTHZ_URI = "/oauth/authorize";
	public static final String TOKEN_URI = "/oauth/token";
	public static final String REGISTER_URI = "/oauth/register";

	private EndpointURIConstants() {

	}
}
