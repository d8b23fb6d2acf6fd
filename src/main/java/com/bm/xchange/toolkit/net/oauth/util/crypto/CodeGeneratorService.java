package com.bm.xchange.toolkit.net.oauth.util.crypto;

/**
 * Generates the secrets of a PKCE sign-in.
 */
public interface CodeGeneratorService {

	/**
	 * Generates a new code verifier from a secure random source.
	 */
	CodeVerifier generateCodeVerifier();
}
