/*
 * Tests PublicClientService, which registers, polls and updates an OAuth client at the site's
 * register endpoint and writes a client to an OAuth properties file. clientService talks to
 * TestSite directly. stubbed is a second instance whose HTTP clients use a local HttpServer as
 * their proxy, so each request it sends reaches that server's handler. The handler records the
 * request in seen and replies with the status and answer the test has set. Tests set status and
 * answer before a stubbed call, then read the last entry of seen to check its method, path,
 * content type and body. This static state is shared by every test in the class.
 */
package com.bm.xchange.toolkit.cli.remote.http.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.bm.xchange.toolkit.TestSite;
import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.CLIUtilsClasses;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register.ClientBean;
import com.bm.xchange.toolkit.net.http.client.HttpClientFactory;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.function.Executable;

/**
 * Job 8: client registration at the stand-in site, its error answers, and the OAuth file.
 */
class PublicClientServiceTest implements CLIUtilsClasses {

	/**
	 * Bound to the loopback address on a free port and started once for the class.
	 */
	static HttpServer server;
	/** The requests got by the server, as "method path content-type body". */
	static List<String> seen = new CopyOnWriteArrayList<>();
	/**
	 * These fields are volatile because the handler runs on the server's own thread, not on the
	 * test thread.
	 */
	static volatile int status;
	static volatile String answer;
	/** Sends all its requests to the server. */
	static ClientService stubbed;
	RemoteConf conf = TestSite.remoteConf();
	@TempDir
	Path home;

	@BeforeAll
	static void start() throws Exception {
		TestSite.start();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// Only the path of the request URI is kept, so the recorded line does not depend on
			// the host.
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Content-Type")
					+ " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
			// answer must be set before any stubbed request reaches the server.
			byte[] bytes = answer.getBytes(UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			// The declared length equals the byte count of the UTF-8 body.
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		// Only the connection is rerouted through the proxy; the requests keep their original
		// URIs.
		HttpClientFactory factory = new HttpClientFactory() {
			@Override
			public HttpClient.Builder newClientBuilder() {
				return super.newClientBuilder().proxy(ProxySelector.of(server.getAddress()));
			}
		};
		stubbed = new PublicClientService(fileSystem, clientPropertyService, httpParamManager, authHeaderFormatter, factory, httpConnector,
				httpFlowFactory, jsonSerializer, jsonParser);
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/**
	 * The exception message must contain every given text.
	 */
	static void fails(Executable call, String... texts) {
		String message = assertThrows(FatalCommandException.class, call).getMessage();
		for (String text : texts) {
			assertTrue(message.contains(text), message);
		}
	}

	@Test
	void registerPollAndUpdateAtTheSite() throws Throwable {
		ClientBean client = clientService.registerNewClient(
				clientService.generateClient(Map.of("endpoint.redirection.port", "9001", "client.name", "t"), false), conf);
		assertNotNull(client.getClientSecret());
		assertEquals("t", client.getClientName());
		assertEquals(List.of("http://127.0.0.1:9001/"), client.getRedirectUris());
		assertEquals(List.of("refresh_token", "authorization_code"), client.getGrantTypes());
		// The registration URI is the register path followed by the client id.
		assertEquals("http://localhost/oauth/register/" + client.getClientId(), client.getRegistrationClientUri());
		assertEquals(client.getClientSecret(), clientService.pollClient(client, conf).getClientSecret());
		// An update needs the client id, the registration token and the registration URI.
		ClientBean renamed = clientService.generateClient(Map.of("client.name", "u", "client.id", client.getClientId(),
				"registration.access.token", client.getRegistrationAccessToken(), "registration.client.uri", client.getRegistrationClientUri()), true);
		assertEquals("u", clientService.updateClient(renamed, conf).getClientName());
		// Polling returns the new name, so the update was stored at the site.
		assertEquals("u", clientService.pollClient(client, conf).getClientName());
		ClientBean wrongToken = clientService.generateClient(Map.of("registration.access.token", "wrong",
				"registration.client.uri", client.getRegistrationClientUri()), true);
		// The site's error code appears in the message together with a hint about the token.
		fails(() -> clientService.pollClient(wrongToken, conf), "Error from server: invalid_token", "wrong registration access token");
	}

	@Test
	void badRedirectPortRefused() {
		// "80a" is not a port, so the redirect URIs cannot be built.
		fails(() -> clientService.generateClient(Map.of("endpoint.redirection.port", "80a"), false), "Unable to construct redirect_urls");
	}

	@Test
	void registrationAndUpdateBodiesAndBadAnswers() throws Throwable {
		ClientBean client = clientService.generateClient(Map.of("client.name", "t", "client.id", "x"), false);
		client.setRemoteProtocol("http");
		// The server will answer with an OAuth error object and status 400.
		status = 400;
		answer = "{\"error\":\"invalid_client_metadata\",\"error_description\":\"bad uris\"}";
		fails(() -> stubbed.registerNewClient(client, conf), "Error from server: invalid_client_metadata", "bad uris");
		String request = seen.get(seen.size() - 1);
		assertTrue(request.startsWith("POST /oauth/register application/json {"), request);
		// No port was given, so the default 8099 appears in the redirect URI.
		for (String member : List.of("\"client_name\":\"t\"", "\"redirect_uris\":[\"http://127.0.0.1:8099/\"]", "\"grant_types\":[\"refresh_token\"",
				"\"response_types\":[\"code\"]", "\"token_endpoint_auth_method\":\"client_secret_basic\"")) {
			assertTrue(request.contains(member), member);
		}
		// Neither the remote protocol nor client_id is sent at registration, even though client.id
		// was given.
		assertFalse(request.contains("protocol") || request.contains("client_id"), request);
		status = 201;
		// Truncated JSON with a success status cannot be read.
		answer = "{\"client_id\":";
		fails(() -> stubbed.registerNewClient(client, conf), "Unable to read response from server");
		// the update carries the client, but its registration token only in the Authorization header
		status = 200;
		answer = "{\"client_id\":\"x\"}";
		stubbed.updateClient(clientService.generateClient(Map.of("client.id", "x", "registration.access.token", "tok",
				"registration.client.uri", "http://localhost/oauth/register/x"), true), conf);
		request = seen.get(seen.size() - 1);
		// The update is a PUT to the path of the registration client URI.
		assertTrue(request.startsWith("PUT /oauth/register/x application/json {") && request.contains("\"client_id\":\"x\""), request);
		assertFalse(request.contains("registration_"), request);
	}

	@Test
	void registrationUriOnOtherHostOrNoTokenSendsNothing() throws Throwable {
		// If the count is unchanged later, no request reached the server.
		int before = seen.size();
		ClientBean other = clientService.generateClient(Map.of("registration.access.token", "tok",
				"registration.client.uri", "http://other.example/oauth/register/x"), true);
		// The host of the registration URI must match the conf's host, and this is checked before
		// anything is sent.
		fails(() -> stubbed.pollClient(other, conf), "(other.example) does not match the expected host (localhost)");
		fails(() -> stubbed.updateClient(other, conf), "does not match");
		ClientBean noToken = clientService.generateClient(Map.of("registration.client.uri", "http://localhost/oauth/register/x"), true);
		// A missing registration token is refused before sending.
		fails(() -> stubbed.pollClient(noToken, conf), "auth token is missing");
		assertEquals(before, seen.size());
	}

	@Test
	void oauthFileForOwnerOnlyAndItsChecks() throws Throwable {
		ClientBean client = clientService.generateClient(Map.of("endpoint.redirection.port", "9002", "client.id", "id1", "client.secret", "s1"), true);
		client.setRemoteProtocol("http");
		// Writes conf/oauth.properties under home, for the host localhost.
		clientService.writeOauthProperties(client, "localhost", bootstrapConfLoader.load(home));
		Path file = home.resolve("conf/oauth.properties");
		// Only the owner may read or write the file.
		assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(file));
		Properties p = fileSystem.readPropertiesFile(file, UTF_8);
		assertEquals("localhost id1 s1 9002 http", String.join(" ", p.getProperty("host.name"), p.getProperty("client.id"),
				p.getProperty("client.secret"), p.getProperty("endpoint.redirection.port"), p.getProperty("remote.protocol")));
		assertEquals(file, clientService.validateAndGetUserFilePath(file.toString()));
		// A relative path is refused.
		fails(() -> clientService.validateAndGetUserFilePath("conf/oauth.properties"), "is not an valid path");
		fails(() -> clientService.validateAndGetUserFilePath(home.resolve("none").toString()), "does not exist");
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));
		// Once group and others can read the file, it is refused.
		fails(() -> clientService.validateAndGetUserFilePath(file.toString()), "Permission Denied");
		// a site's own OAuth file always records the client name, empty for a client without one
		BootstrapConf site = bootstrapConfLoader.load(home);
		// The OAuth name "eu.oauth" makes the file conf/eu.oauth.properties.
		site.setOAuth("eu.oauth");
		clientService.writeOauthProperties(client, "localhost", site);
		assertEquals("", fileSystem.readPropertiesFile(home.resolve("conf/eu.oauth.properties"), UTF_8).getProperty("client.name"));
	}
}
