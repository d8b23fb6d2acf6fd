package com.bm.xchange.toolkit.bootstrap;

import com.bm.xchange.toolkit.io.PersistedProperties;
import com.bm.xchange.toolkit.io.file.FileSystem;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Represents the pre-workspace configurations. Backed by bootstrap.properties
 * and the collection of .properties files in the conf folder
 *
 *
 */
public class BootstrapConfImpl implements BootstrapConf {

	static final String CONF_FILE_SUFFIX = ".properties";

	final Path confDir;
	final PersistedProperties properties;
	final FileSystem fileSystem;

	/**
	 * Held only in memory; unlike the workspace location it is never written to the properties.
	 */
	private String oAuthFile;

	/**
	 * Constructs the instance with the given conf directory, bootstrap
	 * properties and file system.
	 * 
	 * @param confDir location of the toolkit conf directory
	 * @param properties bootstrap properties
	 * @param fileSystem representation of the file system being used
	 * @throws NullPointerException if any parameter is null
	 */
	public BootstrapConfImpl(Path confDir, PersistedProperties properties, FileSystem fileSystem) {
		this.confDir = Objects.requireNonNull(confDir);
		this.properties = Objects.requireNonNull(properties);
		this.fileSystem = Objects.requireNonNull(fileSystem);
	}

	/**
	 * Gives string representation of boostrap configuration
	 *
	 * @return location of the conf directory
	 */
	@Override
	public String toString() {
		return confDir.toString();
	}

	@Override
	public String getWorkspaceLocation() {
		return properties.get(WORKSPACE_LOC_PROP_NAME);
	}

	@Override
	public void setWorkspaceLocation(String location) throws IOException {
		// Persisted through the backing properties, hence the IOException.
		properties.put(WORKSPACE_LOC_PROP_NAME, location);
	}

	@Override
	public Path getConfFileLocation(String confType) {
		// The suffix is always appended, so "oauth" resolves to confDir/oauth.properties.
		String fileName = confType + CONF_FILE_SUFFIX;
		return fileSystem.resolve(confDir, fileName);
	}

	@Override
	public String getConfigFileName(String confType, String siteName){
		String fileName = confType;
		// A blank or "_default" site name yields the bare type, e.g. ("oauth", "_default") gives
		// "oauth" while ("oauth", "eu") gives "eu.oauth".
		if (null != siteName && !siteName.isBlank() && !"_default".equals(siteName)){
			fileName = siteName + "." + confType;
		}

		return fileName;
	}

	@Override
	public Path getTokenFileLocation(Path tokenFilePath) {
		try {
			return fileSystem.secureResolve(confDir, tokenFilePath);
		} catch (SecurityException e) {
			// The original exception is replaced, so callers see only the fixed message and no
			// cause.
			throw new SecurityException("Token Store not found.");
		}
	}
	
	@Override
	public String getOAuthFile() {
				
		return this.oAuthFile;
	}
	
	@Override
	public void setOAuth(String oAuthFile) {
		
		this.oAuthFile = oAuthFile;
	}
	
	@Override
	public Path getConfFileDirectory() {
		
		return this.confDir;
	}

}
