package com.bm.xchange.toolkit.cli.remote.http.auth.oauth;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.net.auth.oauth.GrantType;
import com.bm.xchange.toolkit.net.auth.oauth.client.LocalToken;
import com.bm.xchange.toolkit.net.auth.oauth.client.OAuthClient;
import com.bm.xchange.toolkit.net.auth.oauth.client.RefreshToken;
import com.bm.xchange.toolkit.net.auth.oauth.client.RemoteToken;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.InvalidOAuthConfException;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.OAuthClientConf;
import com.bm.xchange.toolkit.net.auth.oauth.client.external.BrowserAccessor;
import com.bm.xchange.toolkit.net.auth.oauth.client.store.TokenStore;
import com.bm.xchange.toolkit.net.http.client.UnexpectedResponseException;
import com.bm.xchange.toolkit.net.http.client.auth.AuthenticationFailedException;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.time.Clock;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Caches tokens per host and keeps refresh tokens in a file keyed by host and sorted scopes. Only
 * the authorization code grant counts as supported, and only when the OAuth client also supports
 * it.
 */
public class TokenManagerImpl implements TokenManager {

	private final TokenStore tokenStore;
	private final OAuthClient oauthClient;
	private final FileSystem fileSystem;
	private final Clock clock;
	private final BrowserAccessor browser;

	public TokenManagerImpl(
			final TokenStore tokenStore,
			final OAuthClient oauthClient,
			final FileSystem fileSystem,
			final Clock clock,
			final BrowserAccessor browser) {
		this.tokenStore = Objects.requireNonNull(tokenStore);
		this.oauthClient = Objects.requireNonNull(oauthClient);
		this.fileSystem = Objects.requireNonNull(fileSystem);
		this.clock = Objects.requireNonNull(clock);
		this.browser = Objects.requireNonNull(browser);
	}

	@Override
	public boolean isSupported(final GrantType grantType) {
		return (grantType == GrantType.AUTHORIZATION_CODE) && oauthClient.isSupported(grantType);
	}
	
	/**
	 * Gets a stored {@link LocalToken} if present.
	 * <p> If not, a saved refresh token is used, or else a new RemoteToken is acquired depending on the GrantType provided.
	 * Once acquired, the token is stored and returned to the user.
	 * @param console the console that prints information to the user
	 * @param oauthConf object that represents the configuration of OAuth properties for each request
	 * @param remoteConf object that represents the configuration of remote Server for each request
	 * @param bootstrapConf object that represents the configuration of bootstrap properties for each request
	 * @param workspace object of the current workspace where logs are saved
	 */
	@Override
	public LocalToken getToken(final SystemConsole console, final OAuthClientConf oauthConf, final RemoteConf remoteConf, final BootstrapConf bootstrapConf, final Workspace workspace)
			throws IOException, InterruptedException, InvalidOAuthConfException, UnexpectedResponseException, AuthenticationFailedException {
		// Order matters: an in-memory token for the host wins, then a saved refresh token, and a
		// full browser authorization comes last.
		final String host = remoteConf.getHost();
		final Optional<LocalToken> storedLocalToken = tokenStore.getToken(host);
		if (storedLocalToken.isPresent()) {
			return storedLocalToken.get();
		}

		// A null scope gives an empty set, so the store path is then just the host.
		final Set<String> requestedScope = splitScope(oauthConf.getScope());
		//if there are any zero-length value segments, then something is wrong
		if (requestedScope.contains("")) {
			throw new InvalidOAuthConfException("The requested OAuth scope has consecutive space characters");
		}
		final var storeFile = bootstrapConf.getTokenFileLocation(getStoreFile(host, requestedScope));
		final Optional<RefreshToken> savedRefreshToken = tokenStore.getRefreshTokenFromStore(storeFile);

		// With the authorization code grant, a failed or missing refresh falls back to full
		// authorization only if a browser can be launched. For any other grant type the fallback
		// is always allowed, and acquireNewToken then rejects it as unsupported.
		final boolean reauthorizeOnRefreshFailure = (oauthConf.getGrantType() != GrantType.AUTHORIZATION_CODE) || browser.isSupported();
		//only fallback to full auth if we can re-launch the browser if needs be
		if (savedRefreshToken.isPresent()) {
			try {
				final RemoteToken remoteToken = acquireNewTokenFromRefreshToken(oauthConf, remoteConf, savedRefreshToken.get());
				final LocalToken localToken = getAndStoreLocalToken(console, host, remoteToken, storeFile);
				workspace.getLogger().log(Level.INFO, "Refreshed access token at {0}.", clock.instant().toString());
				return localToken;
			} catch (AuthenticationFailedException afe) {
				if (!reauthorizeOnRefreshFailure) {
					throw afe;
				}
			}
		} else if (!reauthorizeOnRefreshFailure) {
			throw new AuthenticationFailedException("Refresh token not found.");
		}

		final RemoteToken remoteToken = acquireNewToken(console, oauthConf, remoteConf);
		final LocalToken localToken = getAndStoreLocalToken(console, host, remoteToken, storeFile);
		console.printf("Authorization complete. Authentication token was generated successfully.%n");
		return localToken;
	}

	//method compatible with the Authorization Code OAuth flow only
	private RemoteToken acquireNewToken(final SystemConsole console, final OAuthClientConf oauthConf, final RemoteConf remoteConf)
			throws IOException, InterruptedException, InvalidOAuthConfException, UnexpectedResponseException {
		final GrantType grantType = oauthConf.getGrantType();

		// Integer division truncates, so a 60500 ms timeout is printed as 60 seconds.
		final long windowSeconds = oauthConf.getRedirectEndpointListenTimeout().toMillis() / 1000;

		switch (grantType) {
			case AUTHORIZATION_CODE:
				console.printf("Authorization required. The CPQ site will now open in a new browser window.%n");
				console.printf("If you are not already logged in, you have about %d seconds to complete the login.%n", windowSeconds);
				console.printf("After you see the success message in your browser window, return to this console...%n");

				return oauthClient.doAuthCodeFlow(oauthConf, remoteConf);
			default:
				throw new InvalidOAuthConfException("Unsupported grant type " + grantType);
		}
	}

	//exchanges a saved refresh token for a new token
	private RemoteToken acquireNewTokenFromRefreshToken(final OAuthClientConf oauthConf, final RemoteConf remoteConf, final RefreshToken refreshToken)
			throws IOException, InterruptedException {
		return oauthClient.doRefreshTokenFlow(oauthConf, remoteConf, refreshToken);
	}

	private LocalToken getAndStoreLocalToken(final SystemConsole console, final String host, final RemoteToken remoteToken, final Path storeFile) throws IOException {
		final String type = remoteToken.getType();
		final String accessTokenValue = remoteToken.getAccessToken();
		// A response without a refresh token stores null, so the next refresh attempt after the
		// cached token is gone finds nothing.
		final String refreshTokenValue = remoteToken.getRefreshToken().orElse(null);
		final TemporalAmount expiresIn = remoteToken.getExpiresIn();

		return tokenStore.put(storeFile, host, type, accessTokenValue, expiresIn, refreshTokenValue);
	}
	
	/**
	 * The set drops duplicate scopes, so "read read" maps to the same store file as "read".
	 */
	private Set<String> splitScope(String scope) {
		return (scope != null) ? new HashSet<>(Arrays.asList(scope.split(" "))) : new HashSet<>();
	}

	//relative path of the form tokens/<host>/<sorted scopes...>/token
	private Path getStoreFile(final String host, final Set<String> scope) {

		final List<String> keySegments = standardizeRelativePath(host, scope);
		final List<String> segments = new ArrayList<>(keySegments.size() + 2);
		segments.add("tokens");
		segments.addAll(keySegments);
		segments.add("token");

		return fileSystem.getPath(FileSystems.getDefault(), segments.toArray(new String[segments.size()]));
	}
	
	/**
	 * Deletes the token file, if it exists, located using the getTokenFileLocation method on the BootstrapConf.
	 */
	@Override
	public void deleteTokenStoreFile(final BootstrapConf bootstrapConf, final String host, final String scope) throws IOException {
		final var storeFile = bootstrapConf.getTokenFileLocation(getStoreFile(host, splitScope(scope)));
		fileSystem.deleteIfExists(storeFile);
	}

	List<String> standardizeRelativePath(final String host, final Set<String> scope) {
		// A null host yields no key segments, giving tokens/token.
		if (host == null) {
			return List.of();
		}
		// A scope containing a space is rejected, because it would be indistinguishable from two
		// scopes once split.
		if (scope.stream().anyMatch(s -> s.contains(" "))) {
			throw new IllegalArgumentException("Scopes cannot contain space characters");
		}
		// Forward and back slashes become spaces so a scope cannot add extra directory levels:
		// "a/b" becomes the single segment "a b". Spaces were rejected above, so such a rewritten
		// name cannot match any real scope.
		final Stream<String> scopeSegments = scope.stream()
				.map(s -> SLASHES.matcher(s).replaceAll(" "))
				.sorted();
		return Stream.concat(Stream.of(host), scopeSegments).collect(Collectors.toUnmodifiableList());
	}

	static final Pattern SLASHES = Pattern.compile("[/\\\\]");

}
