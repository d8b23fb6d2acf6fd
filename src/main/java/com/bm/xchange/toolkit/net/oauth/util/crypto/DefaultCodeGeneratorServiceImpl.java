/*
 * Each call draws fresh bytes from this instance's single SecureRandom and wraps their encoding in
 * a CodeVerifier.
 */
package com.bm.xchange.toolkit.net.oauth.util.crypto;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Makes code verifiers of 32 random bytes, written as 43 Base64url characters.
 */
public class DefaultCodeGeneratorServiceImpl implements CodeGeneratorService {

	private static final int VERIFIER_BYTES = 32;

	private final SecureRandom random = new SecureRandom();

	@Override
	public CodeVerifier generateCodeVerifier() {
		// 32 bytes give 256 bits; at 6 bits per character that takes 43 characters.
		byte[] bytes = new byte[VERIFIER_BYTES];
		random.nextBytes(bytes);
		return new CodeVerifier(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
	}
}
