/*
 * Tests how TokenManagerImpl obtains an OAuth token for TestSite: by the authorization-code flow
 * in a browser, then by the refresh token saved under conf/tokens, and from memory within a single
 * manager. Each test registers a new client with its own redirect port and builds an
 * OAuthClientConf for it. Every call to manager creates a new TokenStore, so a second manager acts
 * like a new run that only sees the saved file. Browsers come from TestSite.Browser, whose
 * function rewrites the URL before it is followed. The tests also cover refusals: a rotated
 * refresh token with no browser, a changed state, and a malformed scope.
 */
package com.bm.xchange.toolkit.cli.remote.http.auth.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bm.xchange.toolkit.TestSite;
import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.CLIUtilsClasses;
import com.bm.xchange.toolkit.cli.DefaultConsole;
import com.bm.xchange.toolkit.net.auth.oauth.GrantType;
import com.bm.xchange.toolkit.net.auth.oauth.client.LocalToken;
import com.bm.xchange.toolkit.net.auth.oauth.client.OAuthClient;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.InvalidOAuthConfException;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.OAuthClientConf;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.OAuthClientConfImpl;
import com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register.ClientBean;
import com.bm.xchange.toolkit.net.auth.oauth.client.external.BrowserAccessor;
import com.bm.xchange.toolkit.net.auth.oauth.client.store.TokenStore;
import com.bm.xchange.toolkit.net.http.client.auth.AuthenticationFailedException;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 10: tokens from the browser flow, from the saved refresh token and from memory.
 */
class TokenManagerImplTest implements CLIUtilsClasses {

	/**
	 * A browser that is there but must not be needed.
	 */
	static final BrowserAccessor UNUSED_BROWSER = new TestSite.Browser(url -> {
		// Throwing from the URL function makes any use of this browser fail the test.
		throw new AssertionError("The browser was opened for " + url);
	});

	@TempDir
	Path home;
	BootstrapConf bootstrapConf;
	Workspace workspace;
	ClientBean client;
	OAuthClientConf conf;
	/**
	 * The console has no input, and its output is discarded.
	 */
	DefaultConsole console = new DefaultConsole(new ByteArrayInputStream(new byte[0]), new PrintStream(new ByteArrayOutputStream()));

	@BeforeAll
	static void startSite() throws Exception {
		TestSite.start();
	}

	@BeforeEach
	void setUp() throws Throwable {
		// The redirect listener's port, which is also registered with the client.
		int redirectPort = TestSite.freePort();
		client = TestSite.registerClient(home, redirectPort);
		bootstrapConf = bootstrapConfLoader.load(home);
		workspace = workspaceLoader.load(Files.createDirectory(home.resolve("ws")));
		conf = confWithScope("adminMeta.write adminMeta.read", redirectPort);
	}

	OAuthClientConf confWithScope(String scope, int redirectPort) {
		return new OAuthClientConfImpl(GrantType.AUTHORIZATION_CODE, scope, URI.create("/oauth/authorize"), URI.create("/oauth/token"), client.getClientId(), client.getClientSecret(),
				URI.create("http://127.0.0.1:" + redirectPort + "/"), Duration.ofSeconds(10), "1.1", codeGeneratorService.generateCodeVerifier());
	}

	TokenManagerImpl manager(BrowserAccessor browser) {
		OAuthClient client = new OAuthClient(httpClientFactory, httpConnector, httpFlowFactory, jsonParser, authHeaderFormatter, browser);
		return new TokenManagerImpl(new TokenStore(fileSystem, clock), client, fileSystem, clock, browser);
	}

	/**
	 * Calls the site's API with the token formatted as the Authorization header and returns only
	 * the status code.
	 */
	int fetchWith(LocalToken token) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost/api/items"))
				.header("Authorization", authHeaderFormatter.getTokenHeaderValue(token.getType(), token.getValue())).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	@Test
	void signsInThroughTheBrowserThenWithTheSavedRefreshToken() throws Exception {
		TokenManagerImpl manager = manager(new TestSite.Browser(UnaryOperator.identity()));
		// The first call has no saved token, so it runs the browser flow.
		LocalToken first = manager.getToken(console, conf, TestSite.remoteConf(), bootstrapConf, workspace);
		assertEquals(200, fetchWith(first));
		// the same manager answers from memory
		assertEquals(first.getValue(), manager.getToken(console, conf, TestSite.remoteConf(), bootstrapConf, workspace).getValue());

		// The host and then each scope form the directories, in alphabetical order, read before
		// write, even though the conf lists write first.
		Path tokenFile = home.resolve("conf/tokens/localhost/adminMeta.read/adminMeta.write/token");
		// Only the owner may read or write the saved token file.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(tokenFile)));

		// a new run, with a new token store, signs in from the saved refresh token without the browser
		LocalToken second = manager(UNUSED_BROWSER).getToken(console, conf, TestSite.remoteConf(), bootstrapConf, workspace);
		// Refreshing yields a different access token.
		assertNotEquals(first.getValue(), second.getValue());
		assertEquals(200, fetchWith(second));

		// The scope here is given in read-write order and still finds the same file.
		manager.deleteTokenStoreFile(bootstrapConf, "localhost", "adminMeta.read adminMeta.write");
		assertFalse(Files.exists(tokenFile));
	}

	@Test
	void refusesARefusedRefreshTokenWithoutABrowser() throws Exception {
		manager(new TestSite.Browser(UnaryOperator.identity())).getToken(console, conf, TestSite.remoteConf(), bootstrapConf, workspace);
		// the refresh token is rotated once used, so the saved one is refused the second time
		Path tokenFile = home.resolve("conf/tokens/localhost/adminMeta.read/adminMeta.write/token");
		// Keeps a copy of the refresh token before it is used.
		byte[] saved = Files.readAllBytes(tokenFile);
		// Using the refresh token rotates it, and the new one is saved over the file.
		manager(UNUSED_BROWSER).getToken(console, conf, TestSite.remoteConf(), bootstrapConf, workspace);
		// Puts back the old refresh token, which the site will now refuse.
		Files.write(tokenFile, saved);

		// This browser reports that it is unsupported, so there is no browser flow to fall back
		// to.
		BrowserAccessor noBrowser = new BrowserAccessor() {
			@Override
			public boolean isSupported() {
				return false;
			}
		};
		assertThrows(AuthenticationFailedException.class, () -> manager(noBrowser).getToken(console, conf, TestSite.remoteConf(), bootstrapConf, workspace));
		// with no saved refresh token either, it refuses at once
		Files.delete(tokenFile);
		assertEquals("Refresh token not found.", assertThrows(AuthenticationFailedException.class,
				() -> manager(noBrowser).getToken(console, conf, TestSite.remoteConf(), bootstrapConf, workspace)).getMessage());
	}

	@Test
	void refusesARedirectWithAnotherState() {
		// The changed state in the authorize URL comes back in the redirect, and it no longer
		// matches the state the manager sent.
		TestSite.Browser browser = new TestSite.Browser(url -> url.replaceFirst("state=[^&]+", "state=other"));
		assertThrows(AuthenticationFailedException.class, () -> manager(browser).getToken(console, conf, TestSite.remoteConf(), bootstrapConf, workspace));
	}

	@Test
	void refusesAScopeWithConsecutiveSpaces() {
		// The double space is refused before any request is made, so port 1 is never used.
		OAuthClientConf badScope = confWithScope("adminMeta.read  adminMeta.write", 1);
		assertThrows(InvalidOAuthConfException.class, () -> manager(UNUSED_BROWSER).getToken(console, badScope, TestSite.remoteConf(), bootstrapConf, workspace));
		// The refusal happens before the token directory is created.
		assertTrue(Files.notExists(home.resolve("conf/tokens")));
	}
}
