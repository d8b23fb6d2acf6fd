/*
 * Fetches the one path given as argument from the remote site and prints the answer's status code
 * and body. AuthParamManager builds a RemoteConf from the options, workspace and bootstrap
 * settings, then fills the client and request builders with the target path and the sign-in.
 * HttpConnector sends the request. The RemoteConf must be created first, since both prepare calls
 * take it. Failures map to return codes: bad settings, input or OAuth configuration are user
 * errors, while I/O failure and interruption are resource errors.
 */
import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.CLIUtilsClasses;
import com.bm.xchange.toolkit.cli.CommonConstants;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.remote.http.auth.AuthParamManager;
import com.bm.xchange.toolkit.cli.spi.AbstractToolCLI;
import com.bm.xchange.toolkit.cli.spi.ToolCLI;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.InvalidOAuthConfException;
import com.bm.xchange.toolkit.net.http.client.HttpClientFactory;
import com.bm.xchange.toolkit.net.http.client.HttpConnector;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.spi.ToolMain;
import com.bm.xchange.toolkit.workspace.InvalidSettingValueException;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Example tool: fetches one path of the remote site, signed in with OAuth or basic auth, and prints
 * the status and body of the answer. See README.md for how to run it.
 */
public class FetchTool extends AbstractToolCLI implements ToolMain {

	/**
	 * Taken from the shared CLIUtilsClasses fields instead of being built per tool.
	 */
	private final AuthParamManager authParamManager = CLIUtilsClasses.authParamManager;
	private final HttpClientFactory httpClientFactory = CLIUtilsClasses.httpClientFactory;
	private final HttpConnector httpConnector = CLIUtilsClasses.httpConnector;

	public FetchTool() {
		// The base class gets the shared bootstrap and workspace loaders and the file system.
		super(CLIUtilsClasses.bootstrapConfLoader, CLIUtilsClasses.workspaceLoader, CLIUtilsClasses.fileSystem);
	}

	public static void main(String[] args) {
		new FetchTool().runAsMain(args);
	}

	@Override
	public ToolCLI getCLI() {
		// The tool serves as its own CLI, since it extends AbstractToolCLI.
		return this;
	}

	@Override
	public Set<String> getAliases() {
		return Set.of("fetch");
	}

	@Override
	protected Set<String> getValidOptionNames() {
		// Copied into a new HashSet, so adding the help option leaves the manager's own set
		// unchanged.
		Set<String> names = new HashSet<>(authParamManager.getValidOptionNames());
		names.add(CommonConstants.HELP_OPTION);
		return names;
	}

	@Override
	public void printUsage(PrintWriter pw, String prefix) {
		pw.printf("%sUsage: fetch [options] <path>%n", prefix);
		pw.printf("%s    Fetches the path, e.g. /api/items, from the remote site and prints the answer.%n", prefix);
		pw.printf("%sOptions:%n", prefix);
		printHelpOption(pw, prefix + "  ");
		authParamManager.printOptions(pw, prefix + "  ");
		pw.printf("%sSettings:%n", prefix);
		authParamManager.printSettings(pw, prefix + "  ");
	}

	@Override
	protected ReturnCode runInternal(SystemConsole console, ProgramInput input, BootstrapConf bootstrapConf, Optional<Workspace> workspace) {
		// Exactly one argument, the path, is required; none or several print the usage as an
		// error.
		if (input.getNumArguments() != 1) {
			return printUsageForError(console);
		}
		try {
			RemoteConf remoteConf = authParamManager.createRemoteConf(console, input, workspace, bootstrapConf);
			HttpClient.Builder client = httpClientFactory.newClientBuilder();
			HttpRequest.Builder request = httpClientFactory.newRequestBuilder();
			// The path argument, e.g. /api/items, goes into the request together with the
			// RemoteConf's target.
			authParamManager.prepareRequest(remoteConf, input.getArgument(0), client, request);
			authParamManager.prepareAuth(console, input, bootstrapConf, workspace.get(), remoteConf, request);
			// The body is read as a String, so the whole answer is held in memory before printing.
			HttpResponse<String> response = httpConnector.send(client, request, HttpResponse.BodyHandlers.ofString());
			console.printf("%d%n%s%n", response.statusCode(), response.body());
			// Any status below 300 counts as success: 204 gives NO_ERROR, while 302 or 404 give
			// RESOURCE_ERROR.
			return response.statusCode() < 300 ? ReturnCode.NO_ERROR : ReturnCode.RESOURCE_ERROR;
		} catch (InvalidSettingValueException e) {
			console.printf(CommonConstants.CANNOT_PROCESS_SETTINGS, e.getMessage());
			return ReturnCode.USER_ERROR;
		} catch (InvalidInputException e) {
			console.printf(CommonConstants.CANNOT_PROCESS_INPUT, e.getMessage());
			return ReturnCode.USER_ERROR;
		} catch (InvalidOAuthConfException e) {
			console.printf(CommonConstants.AUTHORIZATION_FAILED, e.getMessage());
			return ReturnCode.USER_ERROR;
		} catch (IOException e) {
			console.printf(CommonConstants.CANNOT_PREPARE_REMOTE_CONNECTION, e.getClass().getSimpleName(), e.getMessage());
			return ReturnCode.RESOURCE_ERROR;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers further up can still see the
			// cancellation.
			Thread.currentThread().interrupt();
			console.printf(CommonConstants.EXECUTION_CANCELLED, e.getMessage());
			return ReturnCode.RESOURCE_ERROR;
		}
	}
}
