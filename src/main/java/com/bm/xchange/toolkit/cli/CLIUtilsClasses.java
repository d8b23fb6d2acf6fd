/*
 * Wires the command-line utilities' shared services as interface constants, building each from the
 * file system, stores, clients and HTTP helpers inherited from WorkspaceClasses and
 * OAuthClientClasses. Every field is implicitly public, static and final, so each service is a
 * single shared instance created when the interface is first initialized, and every implementing
 * or referencing type sees the same objects. Initializers run in declaration order, so each field
 * comes after the fields it is built from.
 */
package com.bm.xchange.toolkit.cli;

import com.bm.xchange.toolkit.bootstrap.BootstrapConfLoader;
import com.bm.xchange.toolkit.bootstrap.BootstrapConfLoaderImpl;
import com.bm.xchange.toolkit.cli.remote.http.HttpParamManager;
import com.bm.xchange.toolkit.cli.remote.http.HttpParamManagerImpl;
import com.bm.xchange.toolkit.cli.remote.http.auth.AuthParamManager;
import com.bm.xchange.toolkit.cli.remote.http.auth.AuthParamManagerImpl;
import com.bm.xchange.toolkit.cli.remote.http.auth.oauth.TokenManager;
import com.bm.xchange.toolkit.cli.remote.http.auth.oauth.TokenManagerImpl;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientPropertyService;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientPropertyServiceImpl;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientService;
import com.bm.xchange.toolkit.cli.remote.http.client.PublicClientService;
import com.bm.xchange.toolkit.net.auth.oauth.client.OAuthClientClasses;
import com.bm.xchange.toolkit.net.oauth.util.crypto.CodeGeneratorService;
import com.bm.xchange.toolkit.net.oauth.util.crypto.DefaultCodeGeneratorServiceImpl;
import com.bm.xchange.toolkit.workspace.WorkspaceClasses;

public interface CLIUtilsClasses extends WorkspaceClasses, OAuthClientClasses {

	BootstrapConfLoader bootstrapConfLoader = new BootstrapConfLoaderImpl(fileSystem, fileBackedPropertiesLoader);
	ParamManager paramManager = new ParamManagerImpl();
	TokenManager tokenManager = new TokenManagerImpl(tokenStore, oauthClient, fileSystem, clock, browserAccessor);

	public final static CodeGeneratorService codeGeneratorService = new DefaultCodeGeneratorServiceImpl();
	/**
	 * Needs paramManager declared above it, because a simple-name reference to a field declared
	 * further down would not compile.
	 */
	HttpParamManager httpParamManager = new HttpParamManagerImpl(paramManager, fileSystem);
	ClientPropertyService clientPropertyService = new ClientPropertyServiceImpl();
	ClientService clientService = new PublicClientService(fileSystem, clientPropertyService, httpParamManager, authHeaderFormatter, httpClientFactory, httpConnector, httpFlowFactory, jsonSerializer, jsonParser);
	AuthParamManager authParamManager = new AuthParamManagerImpl(fileSystem, paramManager, tokenManager, authHeaderFormatter, codeGeneratorService, clientService);

}
