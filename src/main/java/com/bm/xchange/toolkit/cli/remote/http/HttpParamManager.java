/*
 * Contract for the HTTP part of the CLI. It names the accepted options, prints help for options
 * and settings, turns program input, workspace and bootstrap files into a RemoteConf, and applies
 * that RemoteConf to an HTTP client and request pair.
 */
package com.bm.xchange.toolkit.cli.remote.http;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.workspace.InvalidSettingValueException;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.Optional;
import java.util.Set;

public interface HttpParamManager {
	Set<String> getValidOptionNames();

	void printOptions(PrintWriter pw, String optionPrefix);

	void printSettings(PrintWriter pw, String settingPrefix);

	/**
	 * Settings problems, bad input and file read errors surface as the checked exceptions listed
	 * here. The workspace is optional.
	 */
	RemoteConf createRemoteConf(
			SystemConsole console,
			ProgramInput programInput,
			Optional<Workspace> workspace,
			BootstrapConf bootstrapConf)
			throws
			InvalidSettingValueException,
			InvalidInputException,
			IOException;

	/**
	 * Both builders are changed in place: the request gets its target and the client its
	 * connection settings.
	 */
	void prepareRequest(
			RemoteConf remoteConf,
			String urlPath,
			HttpClient.Builder client,
			HttpRequest.Builder request);
}
