/*
 * Tests how httpParamManager builds a RemoteConf and how prepareRequest applies one to HTTP
 * builders. The host and protocol come from the options first, then from the bootstrap OAuth file,
 * then from the workspace settings, and the timeouts come from the settings or from defaults. The
 * helper create writes a default OAuth file under home only when none exists, so a test can
 * rewrite that file before calling create again. The console has no input, so no prompt can be
 * answered, and everything it prints goes to out so it can be checked.
 */
package com.bm.xchange.toolkit.cli.remote.http;

import static org.junit.jupiter.api.Assertions.*;

import com.bm.xchange.toolkit.cli.CLIUtilsClasses;
import com.bm.xchange.toolkit.cli.DefaultConsole;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConfImpl;
import com.bm.xchange.toolkit.workspace.InvalidSettingValueException;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 6: the remote site from the options or the OAuth file, and the requests made for it.
 */
class HttpParamManagerImplTest implements CLIUtilsClasses {

	@TempDir
	Path home;
	@TempDir
	Path ws;
	/**
	 * Collects the console output of every create call made in one test.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	RemoteConf create(Map<String, String> options, Optional<Workspace> workspace) throws Exception {
		Files.createDirectories(home.resolve("conf"));
		// Because the file is written only when absent, a test's own edits survive later calls.
		if (Files.notExists(home.resolve("conf/oauth.properties"))) {
			Files.writeString(home.resolve("conf/oauth.properties"), "host.name=file.example\nremote.protocol=http\n");
		}
		return httpParamManager.createRemoteConf(new DefaultConsole(new ByteArrayInputStream(new byte[0]), new PrintStream(out)),
				new ProgramInput(options, List.of()), workspace, bootstrapConfLoader.load(home));
	}

	/**
	 * Joins scheme and host so a whole site can be compared as one string.
	 */
	static String site(RemoteConf conf) {
		return conf.getScheme() + "://" + conf.getHost();
	}

	@Test
	void siteFromOAuthFileAndTimeoutsFromSettings() throws Exception {
		// Sets a connect timeout of 1500 ms and protocol https, but no read timeout.
		Files.writeString(ws.resolve("settings.properties"), "remote.timeout.connect=1500\nremote.protocol=https\n");
		RemoteConf conf = create(Map.of(), Optional.of(workspaceLoader.load(ws)));
		// The file's remote.protocol=http beats the setting https.
		assertEquals("http://file.example", site(conf));
		// The read timeout falls back to 3600000 ms, which is one hour.
		assertEquals(List.of(Duration.ofMillis(1500), Duration.ofMillis(3600000)), List.of(conf.getConnectTimeout(), conf.getReadTimeout()));
		assertTrue(out.toString().contains("Using http://file.example as the CPQ site."));
		// The host that was used is stored in the workspace as remote.host, and reloading the
		// workspace shows it was persisted.
		assertEquals(Optional.of("file.example"), workspaceLoader.load(ws).getSetting("remote.host"));
		// an OAuth file without remote.protocol keeps the setting
		Files.writeString(home.resolve("conf/oauth.properties"), "host.name=file.example\n");
		assertEquals("https://file.example", site(create(Map.of(), Optional.of(workspaceLoader.load(ws)))));
	}

	@Test
	void optionsWinOverOAuthFile() throws Exception {
		// --remote-protocol http overrides the https scheme written in the -h value, and the path
		// /x is dropped.
		RemoteConf conf = create(Map.of("-h", "https://opt.example/x", "--remote-protocol", "http"), Optional.empty());
		assertEquals("http://opt.example", site(conf));
		// With no workspace, both timeouts take their defaults: 60000 ms to connect and 3600000 ms
		// to read.
		assertEquals(List.of(Duration.ofMillis(60000), Duration.ofMillis(3600000)), List.of(conf.getConnectTimeout(), conf.getReadTimeout()));
		conf = create(Map.of("--host", "opt.example"), Optional.empty());
		// A host given by option does not take the file's remote.protocol=http; with no protocol
		// option it ends up as https.
		assertEquals("https://opt.example", site(conf));
		conf = create(Map.of("--remote-protocol", "https"), Optional.empty());
		// A protocol option on its own keeps the host from the file.
		assertEquals("https://file.example", site(conf));
	}

	@Test
	void badHostOptionAndTimeoutSettingRefused() throws Exception {
		assertThrows(InvalidInputException.class, () -> create(Map.of("--host", ""), Optional.empty()));
		// A read timeout that is not a number, so the setting check fails.
		Files.writeString(ws.resolve("settings.properties"), "remote.timeout.read=soon\n");
		Workspace workspace = workspaceLoader.load(ws);
		Exception e = assertThrows(InvalidSettingValueException.class, () -> create(Map.of(), Optional.of(workspace)));
		assertTrue(e.getMessage().contains("remote.timeout.read"));
	}

	@Test
	void prepareRequestSetsUriAndTimeouts() {
		// The test's own assertions show this conf has a 2 s connect timeout and a 7 s read
		// timeout.
		RemoteConf conf = new RemoteConfImpl("https", "site.example", Duration.ofSeconds(2), Duration.ofSeconds(7));
		HttpClient.Builder client = HttpClient.newBuilder();
		HttpRequest.Builder request = HttpRequest.newBuilder();
		httpParamManager.prepareRequest(conf, "/api/items", client, request);
		assertEquals("https://site.example/api/items", request.build().uri().toString());
		// The read timeout becomes the per-request timeout, while the connect timeout goes on the
		// client builder.
		assertEquals(Optional.of(Duration.ofSeconds(7)), request.build().timeout());
		assertEquals(Optional.of(Duration.ofSeconds(2)), client.build().connectTimeout());
		// A path with no leading slash is refused.
		assertThrows(IllegalArgumentException.class, () -> httpParamManager.prepareRequest(conf, "api", client, request));
	}
}
