/*
 * Checks that the Basic header value comes from the user and a password handed over by a supplier,
 * including the non-ASCII ä. The caller's char array must be all zeros afterwards.
 */
package com.bm.xchange.toolkit.net.http.client.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bm.xchange.toolkit.cli.CLIUtilsClasses;
import com.bm.xchange.toolkit.core.sensitive.SensitiveCharArray;

import org.junit.jupiter.api.Test;

class AuthHeaderFormatterTest {

	@Test
	void basicAuthClearsThePasswordOnceUsed() {
		char[] password = "pässword".toCharArray();
		assertEquals("Basic YWxpY2U6cMOkc3N3b3Jk", CLIUtilsClasses.authHeaderFormatter.getBasicAuthHeaderValue("alice", () -> SensitiveCharArray.of(password)));
		assertArrayEquals(new char[password.length], password);
	}
}
