/*
 * Tests AuthParamManagerImpl end to end against TestSite. prepareAuth must put an Authorization
 * header on a request builder, and the site must then answer that request with status 200. OAuth
 * sign-in goes through a TokenManagerImpl whose BrowserAccessor is a TestSite.Browser; its
 * function can rewrite the URL before the browser follows it. Basic auth is used when --basic-auth
 * is given, or when the OAuth grant is refused, and it asks the console for the user name and
 * password. Each test registers a new client for home and then works with the OAuth file at
 * conf/oauth.properties, which editOAuthFile changes.
 */
package com.bm.xchange.toolkit.cli.remote.http.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bm.xchange.toolkit.TestSite;
import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.CLIUtilsClasses;
import com.bm.xchange.toolkit.cli.DefaultConsole;
import com.bm.xchange.toolkit.cli.remote.http.auth.oauth.TokenManagerImpl;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.net.auth.oauth.client.OAuthClient;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.InvalidOAuthConfException;
import com.bm.xchange.toolkit.net.auth.oauth.client.external.BrowserAccessor;
import com.bm.xchange.toolkit.net.auth.oauth.client.store.TokenStore;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 9: a request signed in with OAuth through the stand-in site, or with basic auth.
 */
class AuthParamManagerImplTest implements CLIUtilsClasses {

	/**
	 * The expected basic header is "Basic " followed by the Base64 of "user:password" in UTF-8,
	 * for the user name and password these tests type.
	 */
	static final String BASIC_ALICE = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));

	@TempDir
	Path home;
	BootstrapConf bootstrapConf;
	Workspace workspace;
	Path oauthFile;

	@BeforeAll
	static void startSite() throws Exception {
		TestSite.start();
	}

	@BeforeEach
	void setUp() throws Throwable {
		// A free port for the redirect listener of the newly registered client.
		TestSite.registerClient(home, TestSite.freePort());
		bootstrapConf = bootstrapConfLoader.load(home);
		// The workspace lives in its own subdirectory of home.
		workspace = workspaceLoader.load(Files.createDirectory(home.resolve("ws")));
		oauthFile = home.resolve("conf/oauth.properties");
	}

	/**
	 * Only the browser differs between managers; every other collaborator comes from
	 * CLIUtilsClasses.
	 */
	AuthParamManagerImpl manager(BrowserAccessor browser) {
		OAuthClient client = new OAuthClient(httpClientFactory, httpConnector, httpFlowFactory, jsonParser, authHeaderFormatter, browser);
		TokenManagerImpl tokens = new TokenManagerImpl(new TokenStore(fileSystem, clock), client, fileSystem, clock, browser);
		return new AuthParamManagerImpl(fileSystem, paramManager, tokens, authHeaderFormatter, codeGeneratorService, clientService);
	}

	/**
	 * Sets the URI with prepareRequest, then lets prepareAuth add the header, sends the request
	 * and returns the header; the response body becomes the failure message if the status is not
	 * 200.
	 */
	String prepareAuth(AuthParamManagerImpl manager, Map<String, String> options, String input) throws Exception {
		DefaultConsole console = new DefaultConsole(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), new PrintStream(new ByteArrayOutputStream()));
		RemoteConf remoteConf = TestSite.remoteConf();
		HttpRequest.Builder request = HttpRequest.newBuilder();
		manager.prepareRequest(remoteConf, "/api/items", HttpClient.newBuilder(), request);
		manager.prepareAuth(console, new ProgramInput(options, List.of()), bootstrapConf, workspace, remoteConf, request);
		// The builder is built again after sending so the header it carries can be read back.
		HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return request.build().headers().firstValue("Authorization").orElseThrow();
	}

	/**
	 * A null value removes the key, and either way the whole file is written back.
	 */
	void editOAuthFile(String key, String value) throws Exception {
		Properties properties = fileSystem.readPropertiesFile(oauthFile, StandardCharsets.UTF_8);
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
		fileSystem.writePropertiesFile(oauthFile, StandardCharsets.UTF_8, properties);
	}

	@Test
	void signsInWithOAuthAfterPollingTheClient() throws Exception {
		// Without client.secret, the manager has to poll the client registration for the secret.
		editOAuthFile("client.secret", null);

		// The identity browser follows the authorize URL unchanged, and no console input is
		// needed.
		String header = prepareAuth(manager(new TestSite.Browser(UnaryOperator.identity())), Map.of(), "");

		assertTrue(header.startsWith("Bearer "), header);
		// the polled client was written back to the OAuth file
		assertTrue(fileSystem.readPropertiesFile(oauthFile, StandardCharsets.UTF_8).containsKey("client.secret"));
	}

	@Test
	void signsInWithBasicAuthFromTheOptionOrThePrompts() throws Exception {
		AuthParamManagerImpl manager = manager(new TestSite.Browser(UnaryOperator.identity()));

		// --basic-auth with an empty value acts as a flag, and -u supplies the user name, so only
		// the password line is read; a user name given this way is not saved as a setting.
		assertEquals(BASIC_ALICE, prepareAuth(manager, Map.of("--basic-auth", "", "-u", "alice"), "secret\n"));
		assertTrue(workspace.getSetting("remote.user.name").isEmpty());

		// Without -u, the user name is prompted for first and then saved as remote.user.name.
		assertEquals(BASIC_ALICE, prepareAuth(manager, Map.of("--basic-auth", ""), "alice\nsecret\n"));
		assertEquals("alice", workspace.getSetting("remote.user.name").orElseThrow());
	}

	@Test
	void fallsBackToBasicAuthWhenTheGrantIsRefused() throws Exception {
		// the browser changes the code challenge, so the site refuses the code's verifier
		TestSite.Browser browser = new TestSite.Browser(url -> url.replaceFirst("code_challenge=[^&]+", "code_challenge=other"));

		// Once the grant fails, both the user name and the password are prompted for.
		assertEquals(BASIC_ALICE, prepareAuth(manager(browser), Map.of(), "alice\nsecret\n"));
	}

	@Test
	void reportsBadOAuthProperties() throws Exception {
		// A missing registration token is reported as a configuration error, and basic auth is not
		// tried.
		editOAuthFile("registration.access.token", null);

		InvalidOAuthConfException e = assertThrows(InvalidOAuthConfException.class,
				() -> prepareAuth(manager(new TestSite.Browser(UnaryOperator.identity())), Map.of(), ""));
		assertTrue(e.getMessage().contains("The client auth token is missing."), e.getMessage());
	}
}
