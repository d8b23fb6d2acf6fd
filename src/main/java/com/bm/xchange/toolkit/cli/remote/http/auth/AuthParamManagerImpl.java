/*
 * Builds the Authorization header for a remote HTTP request, using OAuth first and basic auth as
 * the fallback. Unless --basic-auth is given, it reads the OAuth properties file and has
 * ClientService generate, poll and write back a client. It merges the written properties into the
 * file's own and builds an OAuthClientConf from them. If TokenManager supports the grant type, it
 * formats a token header. An AuthenticationFailedException, an unsupported grant type or
 * --basic-auth leads to basic auth, which takes a username and a lazily read password. Settings
 * recorded while resolving parameters are saved to the workspace only after the header has been
 * set.
 */
package com.bm.xchange.toolkit.cli.remote.http.auth;

import static com.bm.xchange.toolkit.cli.remote.http.auth.EndpointURIConstants.AUTHZ_URI;
import static com.bm.xchange.toolkit.cli.remote.http.auth.EndpointURIConstants.TOKEN_URI;
import static com.bm.xchange.toolkit.cli.remote.http.auth.OAuthPropertyConstants.CLIENT_ID_PROP;
import static com.bm.xchange.toolkit.cli.remote.http.auth.OAuthPropertyConstants.CLIENT_SECRET_PROP;
import static com.bm.xchange.toolkit.cli.remote.http.auth.OAuthPropertyConstants.GRANT_TYPE_PROP;
import static com.bm.xchange.toolkit.cli.remote.http.auth.OAuthPropertyConstants.OAUTH_CONF;
import static com.bm.xchange.toolkit.cli.remote.http.auth.OAuthPropertyConstants.REDIRECT_HTTP_VERSION_PROP;
import static com.bm.xchange.toolkit.cli.remote.http.auth.OAuthPropertyConstants.REDIRECT_PORT_PROP;
import static com.bm.xchange.toolkit.cli.remote.http.auth.OAuthPropertyConstants.REDIRECT_TIMEOUT_PROP;
import static com.bm.xchange.toolkit.cli.remote.http.auth.OAuthPropertyConstants.SCOPE_PROP;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.ParamManager;
import com.bm.xchange.toolkit.cli.ParamSources;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.remote.http.HttpParamManagerImpl;
import com.bm.xchange.toolkit.cli.remote.http.auth.oauth.TokenManager;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientService;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.core.sensitive.SensitiveCharArray;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.net.auth.oauth.GrantType;
import com.bm.xchange.toolkit.net.auth.oauth.client.LocalToken;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.InvalidOAuthConfException;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.OAuthClientConf;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.OAuthClientConfImpl;
import com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register.ClientBean;
import com.bm.xchange.toolkit.net.http.client.UnexpectedResponseException;
import com.bm.xchange.toolkit.net.http.client.auth.AuthHeaderFormatter;
import com.bm.xchange.toolkit.net.http.client.auth.AuthenticationFailedException;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.net.oauth.util.crypto.CodeGeneratorService;
import com.bm.xchange.toolkit.net.oauth.util.crypto.CodeVerifier;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

public class AuthParamManagerImpl extends HttpParamManagerImpl implements AuthParamManager {

	static final String REMOTE_BASIC_AUTH_OPTION = "--basic-auth";
	static final String REMOTE_USER_OPTION = "-u";
	static final String REMOTE_USER_SETTING = "remote.user.name";
	public static final String VAL_GRANT_TYPE_AUTH_CODE= "authorization_code";
	static final String USER_PROMPT = "Enter the CPQ username: ";
	/**
	 * The %s is filled with the username already chosen, so the password prompt names the user it
	 * belongs to.
	 */
	static final String PASSWORD_PROMPT = "Enter %s's CPQ password: ";

	private final TokenManager tokenManager;
	private final AuthHeaderFormatter authHeaderFormatter;
	private final CodeGeneratorService codeGeneratorService;
	private final ClientService clientService;

	public AuthParamManagerImpl(FileSystem fileSystem, ParamManager baseParamManager, TokenManager tokenManager, AuthHeaderFormatter authHeaderFormatter, CodeGeneratorService codeGeneratorService, ClientService clientService) {
		super(baseParamManager, fileSystem);
		// Null collaborators fail here at construction, not later in the middle of a request.
		this.tokenManager = Objects.requireNonNull(tokenManager);
		this.authHeaderFormatter = Objects.requireNonNull(authHeaderFormatter);
		this.codeGeneratorService = Objects.requireNonNull(codeGeneratorService);
		this.clientService = Objects.requireNonNull(clientService);
	}

	@Override
	public Set<String> getValidOptionNames() {
		// A new set is built, so adding the two auth options leaves the parent's returned set
		// unchanged.
		Set<String> validOptionNames = new HashSet<>(super.getValidOptionNames());
		validOptionNames.add(REMOTE_USER_OPTION);
        validOptionNames.add(REMOTE_BASIC_AUTH_OPTION);
		return validOptionNames;
	}

	@Override
	public void printOptions(PrintWriter pw, String prefix) {
		// The parent's options are printed first, and the auth options are appended under the same
		// prefix.
		super.printOptions(pw, prefix);
		pw.printf("%s%s%n", prefix, REMOTE_BASIC_AUTH_OPTION);
		pw.printf("%s    Specifies basic authentication as the primary authentication method.%n", prefix);
		pw.printf("%s    With basic auth, you will supply your CPQ username and password directly to the console.%n", prefix);
		pw.printf("%s%s=<user_name>%n", prefix, REMOTE_USER_OPTION);
		pw.printf("%s    The username of your CPQ user. Only used when %s is enabled.%n", prefix, REMOTE_BASIC_AUTH_OPTION);
		pw.printf("%s    Overrides the %s setting described below.%n", prefix, REMOTE_USER_SETTING);
	}

	@Override
	public void printSettings(PrintWriter pw, String prefix) {
		super.printSettings(pw, prefix);
		pw.printf("%s%s%n", prefix, REMOTE_USER_SETTING);
		pw.printf("%s    The username of your CPQ user. Only used when %s is enabled.%n", prefix, REMOTE_BASIC_AUTH_OPTION);
		pw.printf("%s    This can be overridden by the %s option described above.%n", prefix, REMOTE_USER_OPTION);
	}

	@Override
	public void prepareAuth(SystemConsole console, ProgramInput programInput, BootstrapConf bootstrapConf, Workspace workspace, RemoteConf remoteConf, HttpRequest.Builder request) throws InvalidInputException, InvalidOAuthConfException, IOException, UnexpectedResponseException, InterruptedException {
		// The plain form never enables the isMigCmd behaviour.
		prepareAuth(console,programInput,bootstrapConf,workspace,remoteConf,request,false);
	}

	@Override
	public void prepareAuth(SystemConsole console, ProgramInput programInput, BootstrapConf bootstrapConf, Workspace workspace, RemoteConf remoteConf, HttpRequest.Builder request, boolean isMigCmd) throws InvalidInputException, InvalidOAuthConfException, IOException, UnexpectedResponseException, InterruptedException {
		// Filled only when basic-auth parameter resolution records values; on the OAuth path it
		// stays empty.
		Map<String, String> settingsToUpdate = new HashMap<>();
	
		//isMigCmd flag is forced to false when the default oauth file is used, also when no name is set
		isMigCmd = bootstrapConf.getOAuthFile() != null && !OAUTH_CONF.equals(bootstrapConf.getOAuthFile()) ? isMigCmd : false;
		// By here isMigCmd is true only if the caller passed true and the configured OAuth file
		// name is set and is not "oauth". For example, a null name or "oauth" clears the flag,
		// while any other name keeps it.
		String authValue = getAuthHeaderValue(console, programInput, bootstrapConf, workspace, remoteConf, settingsToUpdate, isMigCmd );
		// setHeader replaces any Authorization header already on the builder rather than adding a
		// second one.
		request.setHeader("Authorization", authValue);
		// Reached only if building the header did not throw, so a failed attempt saves no
		// settings.
		workspace.updateSettings(settingsToUpdate);
	}

	private String getAuthHeaderValue(SystemConsole console, ProgramInput programInput, BootstrapConf bootstrapConf, Workspace workspace, RemoteConf remoteConf, Map<String, String> settingsToUpdate, boolean isMigCmd) throws IOException, InvalidInputException, InterruptedException, InvalidOAuthConfException, UnexpectedResponseException{
		
		// Without --basic-auth the OAuth path is tried first. The client refresh below runs on
		// each call, reading the file and contacting the remote.
		if (!programInput.isOptionEnabled(REMOTE_BASIC_AUTH_OPTION)) {
			Properties oauthClient = refreshClient(bootstrapConf, remoteConf);
			OAuthClientConf oauthConf = getOAuthConf(oauthClient);
			// An unsupported grant type skips the token attempt entirely and falls through to
			// basic auth.
			if (tokenManager.isSupported(oauthConf.getGrantType())) {
				// Only AuthenticationFailedException is swallowed to allow the basic-auth
				// fallback; the other exceptions from the token flow propagate to the caller.
				try {
					return getTokenHeaderValue(console, oauthConf, remoteConf, bootstrapConf, workspace);
				} catch (AuthenticationFailedException e) {
					/* Authentication failed, try basic auth. */
				}
			}
		}
		
		// Bundles the program options, the workspace settings and the map where newly resolved
		// values are recorded, for the base parameter manager.
		ParamSources.Builder psb = ParamSources.builder()
				.input(programInput)
				.workspace(workspace)
				.settingsToUpdate(settingsToUpdate);
		return getBasicAuthHeaderValue(console, psb, isMigCmd);
	}
	
	/**
	 * Returns the file's properties overlaid with the client properties written back. A
	 * FatalCommandException from the client service is rethrown as InvalidOAuthConfException, so
	 * callers see a single configuration error type.
	 */
	private Properties refreshClient(BootstrapConf bootstrapConf, RemoteConf remoteConf) throws IOException {
		try {
			Map<String, String> props = new HashMap<>();
			// When the bootstrap configuration names no OAuth file, the default name "oauth" is
			// used.
			String oAuthFile = bootstrapConf.getOAuthFile() == null ? OAUTH_CONF : bootstrapConf.getOAuthFile();
			Path oauthPath = bootstrapConf.getConfFileLocation(oAuthFile);

			// The path is replaced by the one the client service validates and returns, and that
			// path is the one read.
			oauthPath = clientService.validateAndGetUserFilePath(oauthPath.toString());

			Properties oauthProp = getFileSystem().readPropertiesFile(oauthPath, StandardCharsets.UTF_8);

			// Only entries whose keys and values are both strings, including defaults, are copied
			// into the map the client service takes.
			for (String key : oauthProp.stringPropertyNames()) {
				props.put(key, oauthProp.getProperty(key));
			}
			ClientBean request = clientService.generateClient(props, true);
			ClientBean response = clientService.pollClient(request, remoteConf);
			// Copied from the file onto the polled client; it is null when the file has no
			// "remote.protocol" entry.
			response.setRemoteProtocol(props.get("remote.protocol"));

			Properties writtenClientProps = clientService.writeOauthProperties(response, remoteConf.getHost(), bootstrapConf);

			// Written values override the file's values for the same keys, so getOAuthConf sees
			// the client data from the poll.
			oauthProp.putAll(writtenClientProps);
			return oauthProp;
		} catch (FatalCommandException e) {
			throw new InvalidOAuthConfException(e.getMessage());
		}
	}

	/**
	 * Each required property that is missing or malformed raises InvalidOAuthConfException before
	 * any token request is made.
	 */
	private OAuthClientConf getOAuthConf(Properties properties) {
		GrantType grantType = getRequiredOAuthEnum(GrantType.class, properties, GRANT_TYPE_PROP);
		String scope = getRequiredOAuthString(properties, SCOPE_PROP);
		String clientId = getRequiredOAuthString(properties, CLIENT_ID_PROP);
		String clientSecret = getRequiredOAuthString(properties, CLIENT_SECRET_PROP);

		URI redirectUri = getRedirectURI(properties, REDIRECT_PORT_PROP);
		// The timeout property is taken as milliseconds; for example, 30000 becomes a 30-second
		// Duration.
		Duration redirectTimeout = Duration.ofMillis(getRequiredOAuthLong(properties, REDIRECT_TIMEOUT_PROP));
		String httpVersion = getRequiredOAuthString(properties, REDIRECT_HTTP_VERSION_PROP);

		// A new code verifier is generated every time a configuration is built, so no two header
		// requests share one.
		CodeVerifier codeVerifier = codeGeneratorService.generateCodeVerifier();

		// These constants are paths only, such as "/oauth/authorize", so the URIs are relative and
		// are not resolved against the remote host here.
		URI authzUri = getRequiredOAuthURI(AUTHZ_URI);
		URI tokenUri = getRequiredOAuthURI(TOKEN_URI);

		return new OAuthClientConfImpl(grantType, scope, authzUri, tokenUri, clientId, clientSecret, redirectUri, redirectTimeout, httpVersion, codeVerifier);
	}

	/**
	 * Enum.valueOf is case-sensitive and does not trim, so the property must spell a constant's
	 * name exactly. The error lists every constant.
	 */
	private <T extends Enum<T>> T getRequiredOAuthEnum(Class<T> enumClass, Properties oauthProps, String propertyKey) {
		String nameString = getRequiredOAuthString(oauthProps, propertyKey);

		try {
			return Enum.valueOf(enumClass, nameString);
		} catch (IllegalArgumentException e) {
			throw new InvalidOAuthConfException(propertyKey + " must be one of " + Arrays.toString(enumClass.getEnumConstants()), e);
		}
	}

	/**
	 * The port is not range-checked here; it is only formatted into the loopback redirect string
	 * and then parsed.
	 */
	private URI getRedirectURI(Properties oauthProps, String propertyKey) {
		long port = getRequiredOAuthLong(oauthProps, propertyKey);
		String uriString = AuthParamUtil.createRedirectURI(port);

		try {
			return URI.create(uriString);
		} catch (IllegalArgumentException e) {
			throw new InvalidOAuthConfException("Property is not a valid URI: " + propertyKey, e);
		}
	}

	private URI getRequiredOAuthURI(String uri) {
		try {
			return URI.create(uri);
		} catch (IllegalArgumentException e) {
			throw new InvalidOAuthConfException("Not a valid URI: " + uri, e);
		}
	}

	/**
	 * Long.parseLong rejects surrounding spaces, decimals and values beyond the long range, and
	 * each rejection is reported with the property key.
	 */
	private long getRequiredOAuthLong(Properties oauthProps, String propertyKey) {
		String longString = getRequiredOAuthString(oauthProps, propertyKey);

		try {
			return Long.parseLong(longString);
		} catch (NumberFormatException e) {
			throw new InvalidOAuthConfException("Property is not a valid integer: " + propertyKey, e);
		}
	}

	/**
	 * Only an absent key counts as missing; an empty value passes and is returned as is.
	 */
	private String getRequiredOAuthString(Properties oauthProps, String propertyKey) {
		String value = oauthProps.getProperty(propertyKey);

		if (value == null) {
			throw new InvalidOAuthConfException("Missing property: " + propertyKey);
		}

		return value;
	}

	/**
	 * Token retrieval and any failure belong to TokenManager; this method only passes the token's
	 * type and value to the formatter.
	 */
	private String getTokenHeaderValue(SystemConsole console, OAuthClientConf oauthConf, RemoteConf remoteConf, BootstrapConf bootStrapConf, Workspace workspace) throws IOException, InterruptedException, InvalidOAuthConfException, UnexpectedResponseException, AuthenticationFailedException {
		LocalToken token = tokenManager.getToken(console, oauthConf, remoteConf, bootStrapConf, workspace);
		return authHeaderFormatter.getTokenHeaderValue(token.getType(), token.getValue());
	}

	/**
	 * Without isMigCmd, the username comes from -u, then the remote.user.name setting, then a
	 * prompt, through the base parameter manager, which may record it in settingsToUpdate. With
	 * isMigCmd, it is read straight from the console.
	 */
	private String getBasicAuthHeaderValue(SystemConsole console, ParamSources.Builder psb, boolean isMigCmd) throws IOException, InvalidInputException {
		// With isMigCmd the username is always read from the console
		String userName = !isMigCmd ? getBaseParamManager().getString(psb.forNewParam()
				.optionKey(REMOTE_USER_OPTION).settingKey(REMOTE_USER_SETTING)
				.prompter(console, USER_PROMPT).build()) :
				console.readLine(USER_PROMPT);

		// The password is read only if and when the formatter calls the supplier, and it is
		// wrapped as a SensitiveCharArray rather than a String.
		Supplier<SensitiveCharArray> passwordSupplier = () -> SensitiveCharArray.of(console.readPassword(PASSWORD_PROMPT, userName));
		return authHeaderFormatter.getBasicAuthHeaderValue(userName, passwordSupplier);
	}
}
