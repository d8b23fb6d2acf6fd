package com.bm.xchange.toolkit.bootstrap;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Represents the pre-workspace persisted configuration.
 * 
 * 
 */
public interface BootstrapConf {

	/**
	 * Name of workspace location property key
	 */
	public static final String WORKSPACE_LOC_PROP_NAME = "workspace_location";

	/**
	 * Returns the absolute path String of workspace location
	 * 
	 * @return the absolute path String of workspace location
	 */
	public String getWorkspaceLocation();

	/**
	 * Sets the given absolute path String as workspace location
	 * 
	 * @param location absolute path String of the workspace location
	 * @throws IOException when error occurs while writing
	 * @throws NullPointerException when given location is null
	 */
	public void setWorkspaceLocation(String location) throws IOException;

	/**
	 * Returns configuration file location of given configuration type
	 * 
	 * @param confType configuration type
	 * @return configuration file location of given configuration type
	 * @throws NullPointerException when given configuration type is null
	 */
	public Path getConfFileLocation(String confType);

	/**
	 * Returns the absolute path of the token store file from given input
	 * 
	 * @param tokenFilePath relative path of the token store file
	 * @return the absolute path of the token store file
	 * @throws SecurityException if the token store file not found
	 */
	public Path getTokenFileLocation(Path tokenFilePath);

	/**
	 * Returns the path of the selected authorization data file
	 * 
	 * @return authorization data file path
	 */
	public String getOAuthFile();

	/**
	 * Sets the authorization data file path
	 * 
	 * @param oAuthFile authorization data file path
	 */
	public void setOAuth(String oAuthFile);

	/**
	 * Returns the absolute path of the configuration file directory
	 * 
	 * @return the absolute path of the configuration file directory
	 */
	public Path getConfFileDirectory();

	/**
	 * The configuration file name in the format: <site name>.<configuration
	 * type> or <configuration type> if site name is null/empty or _default.
	 * 
	 * @param confType configuration type
	 * @param siteName site name
	 * @return the configuration file name
	 */
	public String getConfigFileName(String confType, String siteName);
}
