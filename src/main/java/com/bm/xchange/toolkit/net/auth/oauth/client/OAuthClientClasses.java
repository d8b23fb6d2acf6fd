/*
 * Builds the OAuth client's shared instances as interface constants, in declaration order, when
 * the interface is first initialized. The token store gets the workspace file system and a UTC
 * clock. The client is built from the HTTP, JSON, header and browser helpers declared above it.
 */
package com.bm.xchange.toolkit.net.auth.oauth.client;

import com.bm.xchange.toolkit.json.parse.JsonParser;
import com.bm.xchange.toolkit.json.serialize.JsonSerializer;
import com.bm.xchange.toolkit.net.auth.oauth.client.external.BrowserAccessor;
import com.bm.xchange.toolkit.net.auth.oauth.client.store.TokenStore;
import com.bm.xchange.toolkit.net.http.client.HttpClientFactory;
import com.bm.xchange.toolkit.net.http.client.HttpConnector;
import com.bm.xchange.toolkit.net.http.client.auth.AuthHeaderFormatter;
import com.bm.xchange.toolkit.net.http.client.flow.HttpFlowFactory;
import com.bm.xchange.toolkit.workspace.WorkspaceClasses;

import java.time.Clock;

/**
 * Instances are built once as interface constants when the interface is initialized; each line may
 * use only fields declared above it.
 */
public interface OAuthClientClasses {

	/**
	 * The one time source handed to the token store.
	 */
	Clock clock = Clock.systemUTC();
	JsonSerializer jsonSerializer = new JsonSerializer();
	JsonParser jsonParser = new JsonParser();
	HttpClientFactory httpClientFactory = new HttpClientFactory();
	HttpConnector httpConnector = new HttpConnector();
	HttpFlowFactory httpFlowFactory = new HttpFlowFactory();
	AuthHeaderFormatter authHeaderFormatter = new AuthHeaderFormatter();
	BrowserAccessor browserAccessor = new BrowserAccessor();
	TokenStore tokenStore = new TokenStore(WorkspaceClasses.fileSystem, clock);
	/**
	 * Declared last, since it is built from six of the fields above it.
	 */
	OAuthClient oauthClient = new OAuthClient(httpClientFactory, httpConnector, httpFlowFactory, jsonParser, authHeaderFormatter, browserAccessor);

}
