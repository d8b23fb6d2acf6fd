package com.bm.xchange.toolkit.net.oauth.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Objects;

/**
 * A PKCE code verifier and its S256 code challenge.
 */
public class CodeVerifier {

	/**
	 * The only challenge method this class computes.
	 */
	public static final String CHALLENGE_METHOD = "S256";

	private final String verifier;

	public CodeVerifier(String verifier) {
		this.verifier = Objects.requireNonNull(verifier);
	}

	public String getVerifier() {
		return verifier;
	}

	/**
	 * The S256 challenge: the unpadded Base64url of the SHA-256 of the verifier's ASCII bytes.
	 */
	public String getChallenge() {
		try {
			// Verifiers made by DefaultCodeGeneratorServiceImpl are Base64url and therefore ASCII.
			// Any other character would become '?' and change the challenge.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			// The 32-byte digest gives 43 characters.
			return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-256
			throw new IllegalStateException(e);
		}
	}
}
