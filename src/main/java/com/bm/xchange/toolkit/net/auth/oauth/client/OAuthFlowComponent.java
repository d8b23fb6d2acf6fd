package com.bm.xchange.toolkit.net.auth.oauth.client;

import com.bm.xchange.toolkit.net.auth.oauth.GrantType;

/**
 * A part of an OAuth sign-in that handles some grant types only.
 */
public interface OAuthFlowComponent {

	/**
	 * True when this component can carry out the given grant.
	 */
	boolean isSupported(GrantType grantType);
}
