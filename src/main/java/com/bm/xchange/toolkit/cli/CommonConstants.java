/*
 * Holds constants shared by the command-line tools: defaults for OAuth and redirect settings,
 * printf-style message templates, option flags and setting keys. The class is final and has a
 * private constructor, so it serves only as a namespace.
 */
package com.bm.xchange.toolkit.cli;

import java.util.Locale;
import java.util.Set;

public final class CommonConstants {

	// all static final
	private CommonConstants() {
	}

	/**
	 * Upper-cased with Locale.ROOT so the value is AUTHORIZATION_CODE whatever the default locale
	 * is; under a Turkish locale a plain toUpperCase would turn the i into a dotted capital.
	 */
	public static final String GRANT_TYPE_DEFAULT_VALUE = "authorization_code".toUpperCase(Locale.ROOT);
	public static final String SCOPE_READ = "adminMeta.read";
	public static final String SCOPE_WRITE = "adminMeta.write";
	/**
	 * Set.of gives an immutable set with no defined iteration order, so code must not rely on the
	 * order in which scopes come out.
	 */
	public static final Set<String> SCOPE_DEFAULT_VALUE = Set.of(SCOPE_READ, SCOPE_WRITE);
	public static final String REDIRECT_HTTP_VERSION_DEFAULT_VALUE = "1.1";
	public static final String REDIRECT_TIMEOUT_DEFAULT_VALUE = "60000";
	public static final String PORT_DEFAULT_VALUE = "8099";
	/**
	 * Same marker that BootstrapConfImpl.getConfigFileName treats like a blank site name, giving a
	 * file name of just the configuration type with no site prefix.
	 */
	public static final String HOST_DEFAULT_NAME = "_default";
	public static final String HISTORY_OUTPUT_DIR_NAME = "output";
	public static final String HISTORY_INPUT_DIR_NAME = "input";

	/**
	 * Generic Message constants
	 */
	public static final String OAUTH_REQUIRED = "Error: OAuth Initialization Required.%n";
	public static final String CONFIGURATION_NOT_INITIALIZED = "OAuth Configuration is not yet initialized. Please run 'init' tool to initialize OAuth properties.%n";
	public static final String TOOLKIT_UNUSABLE = "You will be able to use this toolkit once OAuth configuration is initialized.%n";
	/**
	 * Templates ending in %n are meant for printf or format, where %n becomes the platform line
	 * separator; each %s must be matched by one argument, in order.
	 */
	public static final String AUTHORIZATION_FAILED = "CPQ authorization failed: %s%n";
	/**
	 * Takes two arguments that fill the two %s slots in order, so ("IOException", "timed out")
	 * prints Cannot prepare remote connection. Detail: (IOException: timed out).
	 */
	public static final String CANNOT_PREPARE_REMOTE_CONNECTION = "Cannot prepare remote connection. Detail: (%s: %s)%n";
	public static final String CANNOT_PROCESS_SETTINGS = "Cannot process settings: %s%n";
	public static final String CANNOT_CREATE_HISTORY_DIRECTORY = "Cannot create history directory. Terminating...%n";
	public static final String CANNOT_PROCESS_INPUT = "Cannot process input: %s%n";
	/**
	 * Both console error methods prepend this to the caller's format string, so a format of %s%n
	 * with the argument x prints Error: x.
	 */
	public static final String ERROR_PREFIX = "Error: ";
	public static final String FAILED_TO_PREPARE_REMOTE_CONNECTION = "Failed to prepare remote connection.";
	public static final String FAILED_TO_PARSE_SETTINGS = "Failed to parse settings.";
	public static final String FAILED_TO_CREATE_HISTORY_DIRECTORY = "Failed to create history directory.";
	/**
	 * Unlike the printf templates around them, these two have no %n, so formatting them adds no
	 * line break.
	 */
	public static final String INVALID_OPTION = "%s is not a valid option argument.";
	public static final String MISSED_OPTION = "option argument %s is missing.";
	public static final String UNKNOWN_COMMAND = "%s is not a known command.%n";
	public static final String MISSING_COMMAND = "Command missing.%n";
	/**
	 * Same text as the SecurityException message thrown by BootstrapConfImpl.getTokenFileLocation.
	 */
	public static final String TOKEN_STORE_NOT_FOUND = "Token Store not found.";
	public static final String WORKSPACE_REQUIRED = "Workspace Directory is required. ";
	public static final String WORKSPACE_DIR_NOT_ABSOLUTE = "%s is not absolute. ";
	public static final String WORKSPACE_DIR_CONSOLE_MESSAGE = "Please enter a valid absolute path.%n";
	public static final String UNABLE_TO_CONSTRUCT_REDIRECTS = "Unable to construct redirect_urls";
	public static final String UNABLE_TO_PREPARE_PAYLOAD = "Unable to prepare client payload%n";
	public static final String UNABLE_TO_CONNECT = "Unable to connect to: %s%n";
	/**
	 * Takes two arguments, the server error and then the reason; the embedded %n puts them on
	 * separate lines.
	 */
	public static final String ERROR_FROM_SERVER = "Error from server: %s%nReason:  %s%n";
	public static final String CANNOT_READ_RESPONSE = "Unable to read response from server%n";
	public static final String REG_TOKEN_MISSING = "The client auth token is missing.%n";
	public static final String REG_TOKEN_INVALID = "The client auth token is invalid.%n";
	public static final String REG_HOST_MISMATCH = "The provided client registration endpoint (%s) does not match the expected host (%s).%n";
	/**
	 * The first argument is the rejected value and the second is the name it was given for.
	 */
	public static final String INVALID_VALUE = "%s is an invalid value for %s.%n";
	public static final String PERMISSION_DENIED = "Permission Denied.";
	public static final String CHECK_PERMISSION = "You are not allowed to access given configuration file.";
	public static final String ACCESS_DENIED = "Access Denied.%n";
	public static final String CLIENT_REG_ENDPOINT_IS_MISSING = "Client registration endpoint is missing";
	public static final String CLIENT_REG_IS_INVALID = "Client registration is invalid";
	public static final String UNACCEPTABLE_FILE_FORMAT = "Given configuration file is not in the expected format. Please check init tool help.%n";
	public static final String UNACCEPTABLE_FORMAT = "Unacceptable Format.";
	public static final String EXECUTION_CANCELLED = "Execution Cancelled: %s%n";
	public static final String INVALID_SITE = "Site %s not found. %n";
	public static final String SEE_SITELIST = "See 'site --list' for site details. %n";
	public static final String SEE_HELP = "See '--help' for details%n";

	public static final String HELP_OPTION = "--help";
	public static final String REMOTE_PROTOCOL_OPTION = "--remote-protocol";
	public static final String VERBOSE_OPTION = "--verbose";
	public static final String VERBOSE_OPTION_SHORT = "-v";
	public static final String HOST_OPTION = "--host";
	public static final String HOST_OPTION_SHORT = "-h";

	public static final String REMOTE_PROTOCOL_SETTING = "remote.protocol";
	public static final String REMOTE_HOST_SETTING = "remote.host";

	public static final String CONN_TIMEOUT_SETTING = "remote.timeout.connect";
	public static final String READ_TIMEOUT_SETTING = "remote.timeout.read";

	public static final String REMOTE_PROTOCOL_DEFAULT= "https";

	public static final String PATH_SLASH = "/";
	
	public static final String REMOTE_BASIC_AUTH_OPTION= "--basic-auth";
}
