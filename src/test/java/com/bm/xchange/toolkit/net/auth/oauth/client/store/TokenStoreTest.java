/*
 * Checks TokenStore with fixed clocks. A put with a refresh token writes the file, and a second
 * store 60 seconds later reads that refresh token back. A put without a refresh token deletes the
 * file, while the access token can still be read by host.
 */
package com.bm.xchange.toolkit.net.auth.oauth.client.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bm.xchange.toolkit.cli.CLIUtilsClasses;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TokenStoreTest {

	@TempDir
	Path dir;

	@Test
	void accessTokensExpireByTheClockAndAPutWithoutRefreshTokenRemovesTheFile() throws Exception {
		Instant now = Instant.parse("2026-01-01T00:00:00Z");
		Path file = dir.resolve("tokens/h/token");
		new TokenStore(CLIUtilsClasses.fileSystem, Clock.fixed(now, ZoneOffset.UTC)).put(file, "h", "Bearer", "a1", Duration.ofSeconds(60), "r1");

		TokenStore later = new TokenStore(CLIUtilsClasses.fileSystem, Clock.fixed(now.plusSeconds(60), ZoneOffset.UTC));
		assertEquals("r1", later.getRefreshTokenFromStore(file).orElseThrow().getValue());
		later.put(file, "h", "Bearer", "a2", Duration.ofSeconds(60), null);
		assertEquals("a2", later.getToken("h").orElseThrow().getValue());
		assertTrue(Files.notExists(file));

		TokenStore expired = new TokenStore(CLIUtilsClasses.fileSystem, Clock.fixed(now.plusSeconds(120), ZoneOffset.UTC));
		// Duration.ZERO at +120 s puts the expiry exactly at the clock's now, and that already
		// counts as expired.
		expired.put(file, "h", "Bearer", "a3", Duration.ZERO, null);
		assertTrue(expired.getToken("h").isEmpty());
	}
}
