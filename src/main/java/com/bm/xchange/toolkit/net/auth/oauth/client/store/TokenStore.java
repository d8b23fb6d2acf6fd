package com.bm.xchange.toolkit.net.auth.oauth.client.store;

import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.net.auth.oauth.client.LocalToken;
import com.bm.xchange.toolkit.net.auth.oauth.client.RefreshToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Clock;
import java.time.temporal.TemporalAmount;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps access tokens in memory per host until they expire by the clock, and refresh tokens in
 * files that only their owner may read and write.
 */
public class TokenStore {

	static final String REFRESH_TOKEN_KEY = "refresh_token";

	/**
	 * A concurrent map, so several threads can read and write hosts. Access tokens live only as
	 * long as this store.
	 */
	private final Map<String, LocalToken> tokens = new ConcurrentHashMap<>();
	private final FileSystem fileSystem;
	private final Clock clock;

	public TokenStore(FileSystem fileSystem, Clock clock) {
		this.fileSystem = Objects.requireNonNull(fileSystem);
		this.clock = Objects.requireNonNull(clock);
	}

	/**
	 * Returns the host's access token unless it has expired.
	 */
	public Optional<LocalToken> getToken(String host) {
		LocalToken token = tokens.get(host);
		// A token is valid only strictly before its expiry instant; at or after that instant it is
		// dropped.
		if (token != null && clock.instant().isBefore(token.getExpiresAt())) {
			return Optional.of(token);
		}
		// Expired entries are removed when read, not on a timer.
		tokens.remove(host);
		return Optional.empty();
	}

	/**
	 * Returns the refresh token saved in the given file, if any.
	 */
	public Optional<RefreshToken> getRefreshTokenFromStore(Path storeFile) throws IOException {
		// A missing file gives empty, and so does a file without the refresh_token key.
		if (fileSystem.notExists(storeFile)) {
			return Optional.empty();
		}
		String value = fileSystem.readPropertiesFile(storeFile, StandardCharsets.UTF_8).getProperty(REFRESH_TOKEN_KEY);
		return Optional.ofNullable(value).map(RefreshToken::new);
	}

	/**
	 * Keeps the host's access token in memory and saves the refresh token in the given file; with
	 * no refresh token the file is removed.
	 * 
	 * @return the access token kept
	 */
	public LocalToken put(Path storeFile, String host, String type, String accessToken, TemporalAmount expiresIn, String refreshToken) throws IOException {
		// Expiry is counted from the store's clock at the time of put. For example, expiresIn of
		// 3600 seconds at 10:00:00 expires at 11:00:00.
		LocalToken token = new LocalToken(type, accessToken, clock.instant().plus(expiresIn));
		tokens.put(host, token);
		// An answer without a refresh token removes the saved one instead of keeping the older
		// token.
		if (refreshToken == null) {
			fileSystem.deleteIfExists(storeFile);
		} else {
			Properties properties = new Properties();
			properties.setProperty(REFRESH_TOKEN_KEY, refreshToken);
			fileSystem.writePropertiesFile(storeFile, StandardCharsets.UTF_8, properties);
		}
		return token;
	}
}
