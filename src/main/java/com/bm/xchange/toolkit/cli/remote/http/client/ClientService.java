package com.bm.xchange.toolkit.cli.remote.http.client;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register.ClientBean;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/**
 * Services available for Client-related operations.
 * <p> The steps of registering a client are:
 * <ol>
 *  	<li>Generate a Client with generateClient
 *  	<li>Register a Client with registerNewClient.
 *  	<li>Poll a Client with pollClient. If the clientID and clientSecret are available, write the client properties to the file.
 *  	<li>If properties need to be changed, update a Client with updateClient.
 *  </ol>
 * <p>This class handles the file accessibility
 * 
 */


public interface ClientService {

	/**
	 * Validates that the provided configuration file path is accessible.
	 * @param configFilePath the path to the file to be validated.
	 * @return Path object for the provided configuration file path.
	 * @throws FatalCommandException 
	 */
	Path validateAndGetUserFilePath(String configFilePath) throws FatalCommandException;

	/**
	 * Writes OAuth properties to provided properties file if valid.
	 * @param bootstrapConf bootstrap properties file provided by the user.
	 * @param   propertiesToBeAdded the map of the properties for the OAuth client.
	 * @return OAuth properties from provided configuration file.
	 * @throws FatalCommandException 
	 */
	Properties writeOauthProperties(Map<String, String> propertiesToBeAdded, BootstrapConf bootstrapConf) throws FatalCommandException;

	/**
	 * Writes OAuth properties to provided properties file if valid.
	 * @param clientProps properties of the client to be appended to the client.properties file.
	 * @param host the remote host name, written as host.name.
	 * @param bootstrapConf bootstrap properties file provided by the user.
	 * @return OAuth properties from provided configuration file.
	 * @throws FatalCommandException 
	 */
	Properties writeOauthProperties(ClientBean clientProps, String host, BootstrapConf bootstrapConf) throws FatalCommandException;

	/**
	 * Generates a the new client object for the set of properties provided by user.
	 * @param   dynamicClientProps the map of the properties for the client, in key/value format.
	 * @param   promptForMissingValues a boolean conveying whether the user should be prompted for missing values.
	 * @return ClientBean containing the set of properties provided from the user
	 * @throws FatalCommandException 
	 */
	ClientBean generateClient(Map<String, String> dynamicClientProps, boolean promptForMissingValues) throws FatalCommandException;

	/**
	 * Registers the new client with the remote host.
	 * @param clientProperties properties for the client to be generated.
	 * @param remoteConf remoteConf object for http request
	 * @return registered client bean object
	 * @throws FatalCommandException 
	 */
	ClientBean registerNewClient(ClientBean clientProperties, RemoteConf remoteConf)throws FatalCommandException;
	
	/**
	 * Updates the client at the remote host.
	 * @param clientProperties properties for the client to be generated
	 * @param remoteConf remoteConf object for http request
	 * @return updated client bean
	 * @throws FatalCommandException 
	 */
	ClientBean updateClient(ClientBean clientProperties, RemoteConf remoteConf) throws FatalCommandException;
	
	/**
	 * Polls the new client at the remote host to get the clientID and clientSecret Values
	 * @param clientProperties properties for the client to be generated
	 * @param remoteConf remoteConf object for http request
	 * @return the polled client bean
	 * @throws FatalCommandException 
	 */
	ClientBean pollClient(ClientBean clientProperties, RemoteConf remoteConf) throws FatalCommandException;
}
