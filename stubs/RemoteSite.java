// Stand-in for the remote site (client registration, OAuth 2 sign-in and protected resources)
// that the toolkit talks to; not the real service.
//
// Run with: java stubs/RemoteSite.java [port] [user:password]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** A small in-memory HTTP server playing the remote sign-in site for local runs and tests. */
public class RemoteSite {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final long TOKEN_LIFETIME = 3600;

	/** A single-use authorization code and what it was issued for. */
	record Code(String clientId, String redirectUri, String challenge, String scope) {}

	/** What a token was issued for; expiresAt is in milliseconds (0 for refresh tokens). */
	record Grant(String clientId, String scope, long expiresAt) {}

	private static final Map<String, String> clients = new ConcurrentHashMap<>();
	private static final Map<String, String> secrets = new ConcurrentHashMap<>();
	private static final Map<String, String> registrationTokens = new ConcurrentHashMap<>();
	private static final Map<String, Code> codes = new ConcurrentHashMap<>();
	private static final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
	private static final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
	private static String basicCredential;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		basicCredential = args.length > 1 ? args[1] : null;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", RemoteSite::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		InetSocketAddress address = server.getAddress();
		System.out.println("Remote site stand-in listening on http://" + address.getHostString() + ":" + address.getPort() + "/");
	}

	/** Routes a request; any failure still gets an answer. */
	private static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if (path.equals("/oauth/register")) {
				if (method.equals("POST")) register(ex);
				else send(ex, 405, error("invalid_request", "method not allowed"));
			} else if (path.startsWith("/oauth/register/")) {
				client(ex, path.substring("/oauth/register/".length()));
			} else if (path.equals("/oauth/authorize")) {
				authorize(ex);
			} else if (path.equals("/oauth/token")) {
				if (method.equals("POST")) token(ex);
				else send(ex, 405, error("invalid_request", "method not allowed"));
			} else {
				resource(ex, path);
			}
		} catch (Exception e) {
			try {
				send(ex, 500, error("server_error", String.valueOf(e)));
			} catch (Exception ignored) {
				// the answer had already started; nothing more to do
			}
		} finally {
			ex.close();
		}
	}

	/** POST /oauth/register: creates a client from the registration object it is sent. */
	private static void register(HttpExchange ex) throws IOException {
		String body = body(ex).trim();
		if (!body.startsWith("{")) {
			send(ex, 400, error("invalid_client_metadata", "the body must be a JSON object"));
			return;
		}
		String id = random(), secret = random();
		registrationTokens.put(id, random());
		String json = "{\"client_id\":\"" + esc(id) + "\",\"client_secret\":\"" + esc(secret) + "\","
				+ withRegistration(ex, id, body).substring(1);
		clients.put(id, json);
		secrets.put(id, secret);
		send(ex, 201, json);
	}

	/** The client's object with the site's registration access token and client URI put in front. */
	private static String withRegistration(HttpExchange ex, String id, String body) {
		String host = ex.getRequestHeaders().getFirst("Host");
		String rest = body.trim().substring(1);
		return "{\"registration_access_token\":\"" + esc(registrationTokens.get(id))
				+ "\",\"registration_client_uri\":\"" + esc("http://" + host + "/oauth/register/" + id) + "\""
				+ (rest.trim().startsWith("}") ? "" : ",") + rest;
	}

	/** GET or PUT /oauth/register/{id}: reads or replaces a client, given its registration token. */
	private static void client(HttpExchange ex, String id) throws IOException {
		String method = ex.getRequestMethod();
		if (!method.equals("GET") && !method.equals("PUT")) {
			send(ex, 405, error("invalid_request", "method not allowed"));
			return;
		}
		if (!same(bearer(ex), registrationTokens.get(id))) {
			send(ex, 401, error("invalid_token", "unknown client or wrong registration access token"));
			return;
		}
		if (method.equals("PUT")) clients.put(id, withRegistration(ex, id, body(ex)));
		send(ex, 200, clients.get(id));
	}

	/** GET /oauth/authorize: acts for a user already signed in and redirects back with a code. */
	private static void authorize(HttpExchange ex) throws IOException {
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		String id = q.get("client_id"), redirect = q.get("redirect_uri"), state = q.get("state");
		if (id == null || !clients.containsKey(id) || redirect == null || !"code".equals(q.get("response_type"))
				|| !"S256".equals(q.get("code_challenge_method")) || q.get("code_challenge") == null) {
			// Every failed check here answers the caller with a 400 JSON body. An OAuth 2
			// authorization server redirects back with an error parameter when the client and
			// redirect_uri are valid, and refuses to redirect only when they are not.
			send(ex, 400, error("invalid_request", "unknown client, missing redirect_uri, or unsupported response type or challenge method"));
			return;
		}
		String code = random();
		codes.put(code, new Code(id, redirect, q.get("code_challenge"), q.get("scope")));
		String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
				+ (state == null ? "" : "&state=" + enc(state));
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	/** POST /oauth/token: authorization_code (with PKCE) and refresh_token grants. */
	private static void token(HttpExchange ex) throws Exception {
		String id = null, secret = null;
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			String[] pair = decodeBasic(auth.substring(6));
			if (pair != null) { id = pair[0]; secret = pair[1]; }
		}
		if (id == null || !same(secret, secrets.get(id))) {
			send(ex, 401, "{\"error\":\"invalid_client\"}");
			return;
		}
		Map<String, String> f = form(body(ex));
		String grantType = f.getOrDefault("grant_type", ""), scope;
		if (grantType.equals("authorization_code")) {
			Code code = f.get("code") == null ? null : codes.remove(f.get("code"));
			if (code == null || !code.clientId().equals(id) || !code.redirectUri().equals(f.get("redirect_uri"))
					|| f.get("code_verifier") == null || !same(challenge(f.get("code_verifier")), code.challenge())) {
				send(ex, 400, error("invalid_grant", "unknown or used code, wrong redirect_uri or code_verifier"));
				return;
			}
			scope = code.scope();
		} else if (grantType.equals("refresh_token")) {
			String old = f.get("refresh_token");
			Grant grant = old == null ? null : refreshTokens.get(old);
			if (grant == null || !grant.clientId().equals(id) || !refreshTokens.remove(old, grant)) {
				send(ex, 400, error("invalid_grant", "unknown refresh token"));
				return;
			}
			scope = grant.scope();
		} else {
			send(ex, 400, error("invalid_grant", "unsupported grant type"));
			return;
		}
		String access = random(), refresh = random();
		accessTokens.put(access, new Grant(id, scope, System.currentTimeMillis() + TOKEN_LIFETIME * 1000));
		refreshTokens.put(refresh, new Grant(id, scope, 0));
		send(ex, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"expires_in\":" + TOKEN_LIFETIME
				+ ",\"refresh_token\":\"" + refresh + "\"}");
	}

	/** Any other path: a protected resource, for a live bearer token or the basic credential. */
	private static void resource(HttpExchange ex, String path) throws IOException {
		String user = null;
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
			Grant grant = accessTokens.get(auth.substring(7).trim());
			if (grant != null && grant.expiresAt() > System.currentTimeMillis()) user = grant.clientId();
		} else if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6) && basicCredential != null) {
			String[] pair = decodeBasic(auth.substring(6));
			if (pair != null && same(pair[0] + ":" + pair[1], basicCredential)) user = pair[0];
		}
		if (user == null) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
			send(ex, 401, error("unauthorized", "a valid bearer token or basic credential is required"));
			return;
		}
		send(ex, 200, "{\"path\":\"" + esc(path) + "\",\"user\":\"" + esc(user) + "\"}");
	}

	// --- helpers ---

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static String error(String code, String description) {
		return "{\"error\":\"" + esc(code) + "\",\"error_description\":\"" + esc(description) + "\"}";
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Parses form-url-encoded pairs (a query string or a form body). */
	private static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<>();
		if (text == null || text.isEmpty()) return map;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	/** Returns the bearer token of the request, or null. */
	private static String bearer(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
	}

	/** Decodes a basic credential into {user, password}, or null if malformed. */
	private static String[] decodeBasic(String encoded) {
		try {
			String text = new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
			int colon = text.indexOf(':');
			return colon < 0 ? null : new String[] {text.substring(0, colon), text.substring(colon + 1)};
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The S256 code challenge of a verifier: base64url-nopad(SHA-256(ASCII verifier)). */
	private static String challenge(String verifier) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
	}

	/** Compares two secrets in constant time; null never matches. */
	private static boolean same(String a, String b) {
		return a != null && b != null && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
	}

	private static String random() {
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static String esc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
