/*
 * Declares how the command-line tool puts an Authorization header on an outgoing HTTP request
 * builder, on top of the option and setting handling inherited from HttpParamManager.
 */
package com.bm.xchange.toolkit.cli.remote.http.auth;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.remote.http.HttpParamManager;
import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.InvalidOAuthConfException;
import com.bm.xchange.toolkit.net.http.client.UnexpectedResponseException;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.IOException;
import java.net.http.HttpRequest;

public interface AuthParamManager extends HttpParamManager {
	void prepareAuth(SystemConsole console, ProgramInput programInput, BootstrapConf bootstrapConf, Workspace workspace, RemoteConf remoteConf, HttpRequest.Builder request) throws InvalidInputException, InvalidOAuthConfException, IOException, UnexpectedResponseException, InterruptedException;
	/**
	 * Takes the same arguments plus isMigCmd. In the shown implementation, the six-argument form
	 * calls this one with false.
	 */
	void prepareAuth(SystemConsole console, ProgramInput programInput, BootstrapConf bootstrapConf, Workspace workspace, RemoteConf remoteConf, HttpRequest.Builder request, boolean isMigCmd) throws InvalidInputException, InvalidOAuthConfException, IOException, UnexpectedResponseException, InterruptedException;
}
