package com.bm.xchange.toolkit.net.http.client.auth;

import com.bm.xchange.toolkit.core.sensitive.SensitiveCharArray;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Supplier;

/**
 * Formats the values of the Authorization header.
 */
public class AuthHeaderFormatter {

	/**
	 * Gives "&lt;type&gt; &lt;value&gt;", e.g. "Bearer abc"; the type "bearer" is written as
	 * "Bearer" whatever its case.
	 * 
	 * @throws AuthenticationFailedException when there is no token value
	 */
	public String getTokenHeaderValue(String type, String value) throws IOException {
		if (value == null || value.isBlank()) {
			throw new AuthenticationFailedException("No token to authenticate with.");
		}
		return ("bearer".equalsIgnoreCase(type) ? "Bearer" : type) + " " + value;
	}

	/**
	 * Gives "Basic " and the Base64 of "user:password"; the password is read from the supplier
	 * and cleared once used.
	 */
	public String getBasicAuthHeaderValue(String user, Supplier<SensitiveCharArray> passwordSupplier) {
		try (SensitiveCharArray password = passwordSupplier.get()) {
			CharBuffer credentials = CharBuffer.allocate(user.length() + 1 + password.getChars().length);
			credentials.put(user).put(':').put(password.getChars()).flip();
			ByteBuffer bytes = StandardCharsets.UTF_8.encode(credentials);
			byte[] raw = Arrays.copyOf(bytes.array(), bytes.limit());
			Arrays.fill(credentials.array(), '\u0000');
			Arrays.fill(bytes.array(), (byte) 0);
			try {
				return "Basic " + Base64.getEncoder().encodeToString(raw);
			} finally {
				Arrays.fill(raw, (byte) 0);
			}
		}
	}
}
