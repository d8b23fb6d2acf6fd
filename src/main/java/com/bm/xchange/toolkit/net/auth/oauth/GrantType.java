package com.bm.xchange.toolkit.net.auth.oauth;

/**
 * The OAuth 2 grants that a client can sign in with; the names are those of the grant.type
 * property.
 */
public enum GrantType {
	/**
	 * This is the only constant, and it is the grant that OAuthClient supports.
	 */
	AUTHORIZATION_CODE
}
