package com.bm.xchange.toolkit;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.CLIUtilsClasses;
import com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register.ClientBean;
import com.bm.xchange.toolkit.net.auth.oauth.client.external.BrowserAccessor;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConfImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Starts the stand-in site, stubs/RemoteSite.java, once on a free loopback port, and routes the
 * requests for the host "localhost" to it, as if it listened on port 80 there.
 */
public final class TestSite {

	public static final String HOST = "localhost";
	public static final String USER = "alice";
	public static final String PASSWORD = "secret";

	/**
	 * 0 means the site has not been started; start() sets it once per JVM.
	 */
	private static int port;

	private TestSite() {
	}

	/**
	 * Synchronized and guarded by port, so tests running in parallel start the site only once.
	 */
	public static synchronized void start() throws Exception {
		if (port != 0) {
			return;
		}
		port = freePort();
		Path java = Path.of(System.getProperty("java.home"), "bin", "java");
		// Runs stubs/RemoteSite.java as a single source file with this same Java, passing the port
		// and the "user:password" pair it accepts.
		Process site = new ProcessBuilder(java.toString(), "stubs/RemoteSite.java", String.valueOf(port), USER + ":" + PASSWORD)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Ends the site process when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(site::destroy));
		// Blocks until the site prints its first line. End of output, or a line without
		// "listening", means it did not start.
		String line = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
		if (line == null || !line.contains("listening")) {
			throw new IllegalStateException("The stand-in site did not start: " + line);
		}
		InetSocketAddress siteAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		// Replaces the JVM-wide default selector. HttpClients without their own proxy send
		// "localhost" requests to the site as an HTTP proxy, so URLs need no port; every other
		// host goes direct.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return HOST.equals(uri.getHost()) ? List.of(new Proxy(Proxy.Type.HTTP, siteAddress)) : List.of(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free loopback port. The socket is closed before the port
		// is used.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	public static RemoteConf remoteConf() {
		// Port-less http URLs to localhost reach the site through the selector that start() sets.
		return new RemoteConfImpl("http", HOST, Duration.ofSeconds(5), Duration.ofSeconds(10));
	}

	/**
	 * Registers a new client at the site and writes it to home/conf/oauth.properties, as the README
	 * does.
	 */
	public static ClientBean registerClient(Path home, int redirectPort) throws Throwable {
		BootstrapConf bootstrapConf = CLIUtilsClasses.bootstrapConfLoader.load(home);
		ClientBean client = CLIUtilsClasses.clientService.registerNewClient(
				CLIUtilsClasses.clientService.generateClient(Map.of("endpoint.redirection.port", String.valueOf(redirectPort)), false), remoteConf());
		// The registered bean has no remote protocol, since the builder never sets one, so it is
		// set here before the properties are written.
		client.setRemoteProtocol("http");
		CLIUtilsClasses.clientService.writeOauthProperties(client, HOST, bootstrapConf);
		return client;
	}

	/**
	 * Fetches the page it is given, after the given change of its URL, and follows its redirect,
	 * as a browser does when its user is already signed in.
	 */
	public static class Browser extends BrowserAccessor {

		/**
		 * Applied to the URL before it is fetched, so a test can alter its parameters.
		 */
		private final UnaryOperator<String> change;

		public Browser(UnaryOperator<String> change) {
			this.change = change;
		}

		@Override
		public boolean isSupported() {
			return true;
		}

		@Override
		public void browse(URI uri) throws IOException {
			try {
				// the site's redirect leads to this machine's redirect endpoint, which is reached directly
				HttpResponse<Void> site = HttpClient.newHttpClient()
						.send(HttpRequest.newBuilder(URI.create(change.apply(uri.toString()))).build(), HttpResponse.BodyHandlers.discarding());
				// The first client does not follow redirects, so Location is fetched by hand, and
				// a response without Location throws NoSuchElementException. NO_PROXY stops the
				// default selector from sending a localhost redirect to the site.
				HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build()
						.send(HttpRequest.newBuilder(URI.create(site.headers().firstValue("Location").orElseThrow())).build(), HttpResponse.BodyHandlers.discarding());
			} catch (InterruptedException e) {
				// Wrapped because browse may throw only IOException.
				throw new IOException(e);
			}
		}
	}
}
