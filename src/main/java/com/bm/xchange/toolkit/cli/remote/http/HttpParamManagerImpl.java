/*
 * Builds the remote connection settings for the CLI and applies them to outgoing HTTP requests.
 * createRemoteConf resolves the protocol, host and two timeouts through the base ParamManager,
 * each from a fresh ParamSources builder that shares one settings map. If --host or -h is given,
 * the host comes from that option or a console prompt; otherwise it comes from an OAuth properties
 * file. Gathered settings are saved to the workspace if there is one, and prepareRequest later
 * turns the RemoteConf into a request URI and timeouts.
 */
package com.bm.xchange.toolkit.cli.remote.http;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.ParamManager;
import com.bm.xchange.toolkit.cli.ParamSources;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConfImpl;
import com.bm.xchange.toolkit.workspace.InvalidSettingValueException;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

public class HttpParamManagerImpl implements HttpParamManager {
	static final String HOST_PROMPT = "Enter the CPQ site hostname: ";
	static final String HOST_CONFIRMATION = "Using %s as the CPQ site.%n";
	/**
	 * Kept as strings because lastResort takes a String: one minute gives "60000" and one hour
	 * gives "3600000" milliseconds.
	 */
	static final String CONN_TIMEOUT_DEFAULT = String.valueOf(Duration.ofMinutes(1).toMillis());
	static final String READ_TIMEOUT_DEFAULT = String.valueOf(Duration.ofHours(1).toMillis());
	private final ParamManager baseParamManager;
	private final FileSystem fileSystem;

	public HttpParamManagerImpl(
			ParamManager baseParamManager,
			FileSystem fileSystem) {
		this.baseParamManager = Objects.requireNonNull(baseParamManager);
		this.fileSystem = Objects.requireNonNull(fileSystem);
	}

	protected ParamManager getBaseParamManager() {
		return baseParamManager;
	}

	protected FileSystem getFileSystem() {
		return fileSystem;
	}

	@Override
	public Set<String> getValidOptionNames() {
		// A new mutable set is returned on each call, so callers may change it without affecting
		// later calls.
		Set<String> validOptionNames = new HashSet<>();
		validOptionNames.add("--host");
		validOptionNames.add("-h");
		validOptionNames.add("--remote-protocol");
		return validOptionNames;
	}

	@Override
	public void printOptions(PrintWriter pw, String optionPrefix) {
		pw.printf("%s%s=<host_url>%n",                 optionPrefix, "--host"            );
		pw.printf("%s    The hostname of the CPQ server.%n"                                       , optionPrefix);
		pw.printf("%s    Overrides the %s setting described below.%n"                      , optionPrefix, "remote.host");
		pw.printf("%s%s=<protocol>%n"                  , optionPrefix, "--remote-protocol"  );
		pw.printf("%s    The protocol for connecting to the remote host. The default is %s.%n", optionPrefix, "https");
		pw.printf("%s    Overrides the %s setting described below.%n"                      , optionPrefix, "remote.protocol");
	}

	@Override
	public void printSettings(PrintWriter pw, String settingPrefix) {
		pw.printf("%s%s%n"                             , settingPrefix, "remote.host"            );
		pw.printf("%s    The hostname of the default CPQ server.%n"                , settingPrefix);
		pw.printf("%s    This can be overridden by the %s option described above.%n"       , settingPrefix, "--host");
		pw.printf("%s%s%n"                             , settingPrefix, "remote.timeout.connect"    );
		pw.printf("%s    The network connection timeout, in milliseconds.%n"       , settingPrefix);
		pw.printf("%s%s%n"                             , settingPrefix, "remote.timeout.read"    );
		pw.printf("%s    The network read timeout, in milliseconds.%n"             , settingPrefix);
		pw.printf("%s%s%n"                             , settingPrefix, "remote.protocol"           );
		pw.printf("%s    The protocol for connecting to the remote host. The default is %s.%n", settingPrefix, "https");
		pw.printf("%s    This can be overridden by the %s option described above.%n"       , settingPrefix, "--remote-protocol");
	}

	@Override
	public RemoteConf createRemoteConf(
			SystemConsole console,
			ProgramInput programInput,
			Optional<Workspace> workspace,
			BootstrapConf bootstrapConf)
			throws
			InvalidSettingValueException,
			InvalidInputException,
			IOException {
		// One map is shared by every parameter lookup below through forNewParam, and at the end it
		// is written to the workspace.
		Map<String, String> settingsToUpdate = new HashMap<>();
		ParamSources.Builder builder = ParamSources.builder()
			.input(programInput)
			.settingsToUpdate(settingsToUpdate);
		workspace.ifPresent(w -> builder.workspace(w));
		// The scheme is resolved first so that the OAuth branch can fall back to it when the file
		// has no remote.protocol.
		String scheme = baseParamManager.getString(
			builder.forNewParam()
				.optionKey("--remote-protocol")
				.settingKey("remote.protocol")
				.lastResort("https")
				.build()
		);
		String host;
		// NB: The --host option takes priority over the OAuth file -- the OAuth file should just be the default
		if (programInput.isOptionEnabled("--host", "-h")) {
			// When no other source gives a value, the user is prompted with HOST_PROMPT, which has
			// no format arguments.
			host = baseParamManager.getHostname(
				builder.forNewParam()
					.optionKey("--host")
					.optionKey("-h")
					.settingKey("remote.host")
					.prompter(console, HOST_PROMPT)
					.build()
			);
		} else {
			// If the bootstrap config names no OAuth file, the name "oauth" is used, resolved
			// through the bootstrap config's file locations.
			String oAuthPath = bootstrapConf.getOAuthFile() == null ? "oauth" : bootstrapConf.getOAuthFile();
			Path oauth = bootstrapConf.getConfFileLocation(oAuthPath);
			Properties props = fileSystem.readPropertiesFile(oauth, StandardCharsets.UTF_8);
			host = props.getProperty("host.name");
			// An explicit --remote-protocol option beats the file's remote.protocol; without it,
			// the file value replaces the resolved scheme.
			if (!programInput.isOptionEnabled("--remote-protocol")) {
				// An OAuth file without remote.protocol keeps the setting or the "https" default.
				scheme = props.getProperty("remote.protocol", scheme);
			}
			// Only this branch records the host from the OAuth file, so it is saved as
			// remote.host.
			settingsToUpdate.put("remote.host", host);
		}
		try {
			// The URI is built only to check scheme and host and to print the confirmation. A
			// syntax error becomes an IllegalArgumentException carrying the host.
			URI hostURI = new URI(scheme, host, null, null);
			console.printf(HOST_CONFIRMATION, hostURI);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(host, e);
		}
		// The connect timeout has no option key, so it comes only from the setting or the default;
		// for example, "60000" becomes a one-minute Duration.
		Duration connectTimeout = Duration.ofMillis(
			baseParamManager.getInt(
				builder.forNewParam()
					.settingKey("remote.timeout.connect")
					.lastResort(CONN_TIMEOUT_DEFAULT)
					.build()
			)
		);
		Duration readTimeout = Duration.ofMillis(
			baseParamManager.getInt(
				builder.forNewParam()
					.settingKey("remote.timeout.read")
					.lastResort(READ_TIMEOUT_DEFAULT)
					.build()
			)
		);
		RemoteConfImpl impl = new RemoteConfImpl(scheme, host, connectTimeout, readTimeout);
		// Save the updated settings
		if (workspace.isPresent()) {
			// Without a workspace, the collected settings are simply dropped.
			workspace.get().updateSettings(settingsToUpdate);
		}
		return impl;
	}

	@Override
	public void prepareRequest(
			RemoteConf remoteConf,
			String urlPath,
			HttpClient.Builder client,
			HttpRequest.Builder request) {
		// Construct URI
		String scheme = remoteConf.getScheme();
		String host = remoteConf.getHost();
		try {
			URI fullURI = new URI(scheme, host, urlPath, null);
			request.uri(fullURI);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(urlPath, e);
		}
		// Apply HTTP timeouts
		Duration connectTimeout = remoteConf.getConnectTimeout();
		// The connect timeout applies to the whole client, while the read timeout is set on each
		// request as its overall timeout.
		client.connectTimeout(connectTimeout);
		Duration readTimeout = remoteConf.getReadTimeout();
		request.timeout(readTimeout);
	}
}
