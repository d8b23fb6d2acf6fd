/*
 * Builds a plain-HTTP redirect URI on the IPv4 loopback host at the given port, with a root path.
 */
package com.bm.xchange.toolkit.cli.remote.http.auth;

public class AuthParamUtil {

	public static String createRedirectURI(long port) {
		return "http://127.0.0.1:" + port + "/";
	}
}
