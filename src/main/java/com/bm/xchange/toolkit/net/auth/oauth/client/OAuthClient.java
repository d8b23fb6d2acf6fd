/*
 * Both the browser sign-in and the refresh path end in requestToken, which posts a form to the
 * token endpoint and turns the JSON answer into a RemoteToken. doAuthCodeFlow builds the
 * authorization URI with a random state and the verifier's challenge, then starts a local
 * HttpServer on the redirect URI. It then opens the browser and waits on a CompletableFuture that
 * answerRedirect completes on the server's thread. The server is stopped before the code is
 * exchanged. siteUri places every endpoint path from the conf on the RemoteConf's scheme and host.
 */
package com.bm.xchange.toolkit.net.auth.oauth.client;

import com.bm.xchange.toolkit.core.sensitive.SensitiveCharArray;
import com.bm.xchange.toolkit.json.parse.JsonParser;
import com.bm.xchange.toolkit.json.parse.PushParseHandler;
import com.bm.xchange.toolkit.json.syntax.JsonSyntaxException;
import com.bm.xchange.toolkit.net.auth.oauth.GrantType;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.OAuthClientConf;
import com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register.ErrorPushHandler;
import com.bm.xchange.toolkit.net.auth.oauth.client.external.BrowserAccessor;
import com.bm.xchange.toolkit.net.http.HttpStatus;
import com.bm.xchange.toolkit.net.http.client.HttpClientFactory;
import com.bm.xchange.toolkit.net.http.client.HttpConnector;
import com.bm.xchange.toolkit.net.http.client.UnexpectedResponseException;
import com.bm.xchange.toolkit.net.http.client.auth.AuthHeaderFormatter;
import com.bm.xchange.toolkit.net.http.client.auth.AuthenticationFailedException;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.net.http.client.flow.HttpFlowFactory;
import com.bm.xchange.toolkit.net.oauth.util.crypto.CodeVerifier;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

/**
 * Signs in at the remote site with the OAuth 2 authorization code grant and PKCE, through the
 * user's browser and a redirect endpoint on this machine, and exchanges refresh tokens.
 */
public class OAuthClient implements OAuthFlowComponent {

	/**
	 * The failure page shows no reason; the reason travels in the AuthenticationFailedException to
	 * the console.
	 */
	static final String SUCCESS_PAGE = "<html><body><p>Authorization complete. You can close this window and return to the console.</p></body></html>";
	static final String FAILURE_PAGE = "<html><body><p>Authorization failed. Return to the console for details.</p></body></html>";

	private final HttpClientFactory httpClientFactory;
	private final HttpConnector httpConnector;
	private final HttpFlowFactory httpFlowFactory;
	private final JsonParser jsonParser;
	private final AuthHeaderFormatter authHeaderFormatter;
	private final BrowserAccessor browserAccessor;
	/**
	 * Source of the state value; one generator serves every flow of this instance.
	 */
	private final SecureRandom random = new SecureRandom();

	public OAuthClient(HttpClientFactory httpClientFactory, HttpConnector httpConnector, HttpFlowFactory httpFlowFactory, JsonParser jsonParser, AuthHeaderFormatter authHeaderFormatter, BrowserAccessor browserAccessor) {
		this.httpClientFactory = Objects.requireNonNull(httpClientFactory);
		this.httpConnector = Objects.requireNonNull(httpConnector);
		this.httpFlowFactory = Objects.requireNonNull(httpFlowFactory);
		this.jsonParser = Objects.requireNonNull(jsonParser);
		this.authHeaderFormatter = Objects.requireNonNull(authHeaderFormatter);
		this.browserAccessor = Objects.requireNonNull(browserAccessor);
	}

	@Override
	public boolean isSupported(GrantType grantType) {
		return grantType == GrantType.AUTHORIZATION_CODE;
	}

	/**
	 * Opens the site's authorization page in the browser, takes the code from the browser's
	 * redirect to the conf's redirect URI and exchanges it for a token.
	 * 
	 * @throws AuthenticationFailedException when the site refuses, the redirect carries an error or
	 *           a wrong state, or no redirect comes within the listen timeout
	 */
	public RemoteToken doAuthCodeFlow(OAuthClientConf conf, RemoteConf remoteConf) throws IOException, InterruptedException {
		URI redirectUri = conf.getRedirectUri();
		// 16 random bytes encode to 22 characters in URL-safe Base64 without padding (128 bits / 6
		// bits per character, rounded up), which pass through URLEncoder unchanged.
		byte[] stateBytes = new byte[16];
		random.nextBytes(stateBytes);
		String state = Base64.getUrlEncoder().withoutPadding().encodeToString(stateBytes);
		CodeVerifier codeVerifier = conf.getCodeVerifier();

		// Insertion order is kept, so the query lists the parameters in this order.
		Map<String, String> query = new LinkedHashMap<>();
		query.put("response_type", "code");
		query.put("client_id", conf.getClientId());
		query.put("redirect_uri", redirectUri.toString());
		query.put("scope", conf.getScope());
		query.put("state", state);
		query.put("code_challenge", codeVerifier.getChallenge());
		query.put("code_challenge_method", CodeVerifier.CHALLENGE_METHOD);
		// siteUri keeps only the path of the conf's authorization URI; the form-encoded query
		// follows the question mark.
		URI authorizationUri = URI.create(siteUri(remoteConf, conf.getAuthorizationUri()) + "?" + formEncode(query));

		CompletableFuture<String> code = new CompletableFuture<>();
		// Bound to the redirect URI's host and port; a backlog of 0 leaves the queue length to the
		// system. The server is listening before the browser opens, so the redirect cannot arrive
		// too early.
		HttpServer server = HttpServer.create(new InetSocketAddress(redirectUri.getHost(), redirectUri.getPort()), 0);
		server.createContext(redirectUri.getPath().isEmpty() ? "/" : redirectUri.getPath(), exchange -> answerRedirect(exchange, state, code));
		server.start();
		String authorizationCode;
		try {
			browserAccessor.browse(authorizationUri);
			// Blocks until answerRedirect completes the future or the listen timeout passes; a
			// timeout of two minutes waits 120000 ms.
			authorizationCode = code.get(conf.getRedirectEndpointListenTimeout().toMillis(), TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			throw new AuthenticationFailedException("No authorization came back from the browser in time.");
		} catch (ExecutionException e) {
			// the redirect endpoint fails the code only with an AuthenticationFailedException
			throw (AuthenticationFailedException) e.getCause();
		} catch (UnsupportedOperationException e) {
			// An UnsupportedOperationException from the browse step is reported as having no
			// browser to sign in with.
			throw new AuthenticationFailedException("No browser to authorize in.", e);
		} finally {
			// stop(0) closes the listener at once on success, failure or timeout, so the port is
			// free before the token request.
			server.stop(0);
		}

		// The same redirect URI is sent, plus the verifier whose challenge went with the
		// authorization request, so the site can match the code to that request.
		Map<String, String> form = new LinkedHashMap<>();
		form.put("grant_type", "authorization_code");
		form.put("code", authorizationCode);
		form.put("redirect_uri", redirectUri.toString());
		form.put("code_verifier", codeVerifier.getVerifier());
		return requestToken(conf, remoteConf, form);
	}

	/**
	 * Exchanges the refresh token for a new token.
	 * 
	 * @throws AuthenticationFailedException when the site refuses the refresh token
	 */
	public RemoteToken doRefreshTokenFlow(OAuthClientConf conf, RemoteConf remoteConf, RefreshToken refreshToken) throws IOException, InterruptedException {
		// The refresh form carries only the grant and the token; requestToken adds the client
		// credentials as basic auth.
		Map<String, String> form = new LinkedHashMap<>();
		form.put("grant_type", "refresh_token");
		form.put("refresh_token", refreshToken.getValue());
		return requestToken(conf, remoteConf, form);
	}

	/**
	 * Takes the code from the browser's redirect, answers the browser with a short page and hands
	 * the code on; an error, a wrong state or no code fails it.
	 */
	private void answerRedirect(HttpExchange exchange, String state, CompletableFuture<String> code) throws IOException {
		// The raw query is decoded once here by formDecode, so percent escapes are not undone
		// twice.
		Map<String, String> params = formDecode(exchange.getRequestURI().getRawQuery());
		// An error parameter decides first. Otherwise the state must equal the one sent and a code
		// must be present; a matching state with no code still fails.
		String failure = params.containsKey("error") ? "Authorization refused: " + params.get("error")
				: !state.equals(params.get("state")) || params.get("code") == null ? "Authorization answered with a wrong state or no code." : null;
		byte[] page = (failure == null ? SUCCESS_PAGE : FAILURE_PAGE).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		// Status 200 is sent in both cases, with the page length given so the body has a fixed
		// length.
		exchange.sendResponseHeaders(HttpStatus.OK.getCode(), page.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(page);
		}
		// The future is completed only after the page is written and the body closed, so the
		// browser has its answer before the waiting thread stops the server.
		if (failure == null) {
			code.complete(params.get("code"));
		} else {
			code.completeExceptionally(new AuthenticationFailedException(failure));
		}
	}

	/**
	 * Posts the form to the site's token endpoint, with the client id and secret as basic auth.
	 */
	private RemoteToken requestToken(OAuthClientConf conf, RemoteConf remoteConf, Map<String, String> form) throws IOException, InterruptedException {
		// Connect and read timeouts come from the RemoteConf; the client secret is handed to the
		// header formatter wrapped in a SensitiveCharArray supplier.
		HttpClient.Builder client = httpClientFactory.newClientBuilder()
				.connectTimeout(remoteConf.getConnectTimeout());
		HttpRequest.Builder request = httpClientFactory.newRequestBuilder()
				.uri(siteUri(remoteConf, conf.getTokenUri()))
				.timeout(remoteConf.getReadTimeout())
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("Accept", "application/json")
				.header("Authorization", authHeaderFormatter.getBasicAuthHeaderValue(conf.getClientId(), () -> SensitiveCharArray.of(conf.getClientSecret().toCharArray())))
				.POST(HttpRequest.BodyPublishers.ofString(formEncode(form), StandardCharsets.UTF_8));

		HttpResponse<InputStream> response = httpConnector.send(client, request, httpFlowFactory.responseOfInputStream());
		// 200, 400 and 401 are passed as the accepted statuses and application/json as the content
		// type; 400 and 401 carry the site's error object.
		httpConnector.verifyResponseBasic(response, Set.of(HttpStatus.OK, HttpStatus.BAD_REQUEST, HttpStatus.UNAUTHORIZED), Set.of("application/json"));

		// Any status other than 200 is read as an OAuth error object; a missing error or
		// description shows as <unknown>.
		if (response.statusCode() != HttpStatus.OK.getCode()) {
			ErrorPushHandler error = new ErrorPushHandler();
			readJson(response.body(), error);
			throw new AuthenticationFailedException(String.format("The site refused the grant: %s (%s)", error.getError().orElse("<unknown>"), error.getErrorDesc().orElse("<unknown>")));
		}

		TokenPushHandler token = new TokenPushHandler();
		readJson(response.body(), token);
		// Only scalar members of the top-level object are collected, so values nested deeper
		// cannot supply these.
		String accessToken = token.members.get("access_token");
		String type = token.members.get("token_type");
		if (accessToken == null || type == null) {
			throw new UnexpectedResponseException("The token response lacks access_token or token_type.");
		}
		String expiresIn = token.members.get("expires_in");
		try {
			// A missing expires_in gives a zero lifetime, and "3600" gives one hour. A missing
			// refresh_token is passed on as null.
			Duration lifetime = expiresIn == null ? Duration.ZERO : Duration.ofSeconds(Long.parseLong(expiresIn));
			return new RemoteToken(type, accessToken, token.members.get("refresh_token"), lifetime);
		} catch (NumberFormatException e) {
			throw new UnexpectedResponseException("The token response has an invalid expires_in: " + expiresIn, e);
		}
	}

	private void readJson(InputStream body, PushParseHandler handler) throws IOException {
		// Closing the reader also closes the response body stream.
		try (Reader reader = new InputStreamReader(body, StandardCharsets.UTF_8)) {
			jsonParser.pushParse(reader, handler);
		} catch (JsonSyntaxException e) {
			throw new UnexpectedResponseException("The token response is not valid JSON.", e);
		}
	}

	/**
	 * The endpoint's path on the remote site's scheme and host.
	 */
	private static URI siteUri(RemoteConf remoteConf, URI endpoint) {
		try {
			return new URI(remoteConf.getScheme(), remoteConf.getHost(), endpoint.getPath(), null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(endpoint.toString(), e);
		}
	}

	/**
	 * Keys and values are encoded with URLEncoder in UTF-8, so spaces become + and any & or =
	 * inside a value is escaped; values must not be null.
	 */
	private static String formEncode(Map<String, String> values) {
		return values.entrySet().stream()
				.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
	}

	/**
	 * Splits on & and on the first = only, so code=a=b gives the code a=b. A pair without = maps
	 * to an empty string, and a repeated key keeps its last value.
	 */
	private static Map<String, String> formDecode(String query) {
		Map<String, String> values = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] keyValue = pair.split("=", 2);
				values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	/**
	 * Collects the scalar members of the token response object.
	 */
	private static class TokenPushHandler implements PushParseHandler {

		/**
		 * Filled while the parser pushes its events; requestToken reads it after parsing.
		 */
		final Map<String, String> members = new HashMap<>();
		/**
		 * Nesting level: 1 inside the top-level object, and higher inside nested objects or
		 * arrays.
		 */
		private int depth;
		private String key;

		@Override
		public void startObject() {
			depth++;
		}

		@Override
		public void endObject() {
			depth--;
		}

		@Override
		public void startArray() {
			depth++;
		}

		@Override
		public void endArray() {
			depth--;
		}

		@Override
		public void key(String name) {
			// Names inside nested objects leave key unchanged, and their values are skipped by
			// value.
			key = depth == 1 ? name : key;
		}

		@Override
		public void value(String text) {
			// Nulls are skipped, so a JSON null refresh_token counts as absent; {"a":{"b":"c"}}
			// stores nothing, because c comes at depth 2.
			if (depth == 1 && key != null && text != null) {
				members.put(key, text);
			}
		}
	}
}
