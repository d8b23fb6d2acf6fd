package com.bm.xchange.toolkit.cli.remote.http.auth.oauth;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.net.auth.oauth.client.LocalToken;
import com.bm.xchange.toolkit.net.auth.oauth.client.OAuthFlowComponent;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.InvalidOAuthConfException;
import com.bm.xchange.toolkit.net.auth.oauth.client.conf.OAuthClientConf;
import com.bm.xchange.toolkit.net.http.client.UnexpectedResponseException;
import com.bm.xchange.toolkit.net.http.client.auth.AuthenticationFailedException;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.io.IOException;

/**
 * Supplies OAuth tokens for remote requests and removes their on-disk store. Implementations
 * report which grant types they handle through isSupported.
 */
public interface TokenManager extends OAuthFlowComponent {

	/**
	 * Return an OAuth token to be used for the CPQ Server request.
	 * @param console the console that prints information to the user
	 * @param oauthConf object that represents the configuration of OAuth properties for each request
	 * @param remoteConf object that represents the configuration of remote Server for each request
	 * @param bootstrapConf object that represents the configuration of bootstrap properties for each request
	 * @param workspace object of the current workspace where logs are saved
	 * @return the stored or newly acquired token
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws InvalidOAuthConfException
	 * @throws UnexpectedResponseException
	 * @throws AuthenticationFailedException
	 */
	public LocalToken getToken(SystemConsole console, OAuthClientConf oauthConf, RemoteConf remoteConf, BootstrapConf bootstrapConf, Workspace workspace)
			throws IOException, InterruptedException, InvalidOAuthConfException, UnexpectedResponseException, AuthenticationFailedException;

	/**
	 * Deletes the file used to store the tokens for a particular server address and scope values.
	 * @param bootstrapConf object that represents the configuration of bootstrap properties for each request
	 * @param serverAddress the server address used for OAuth authorization
	 * @param scopes string (space delimited) representing each possible scope value
	 * @throws IOException
	 */
	public void deleteTokenStoreFile(BootstrapConf bootstrapConf, String serverAddress, String scopes) throws IOException;
	
}
