package com.bm.xchange.toolkit.bootstrap;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Responsible for creating bootstrap configurations
 *
 *
 */
public interface BootstrapConfLoader {

	/**
	 * Loads {@link BootstrapConf} from the default install directory
	 * @return the bootstrap configurations
	 * @throws InvalidPathException when default install directory cannot be obtained
	 * @throws IOException when error occurs while loading
	 */
	public BootstrapConf loadFromDefaultLocation() throws InvalidPathException, IOException;

	/**
	 * Loads {@link BootstrapConf} from the given toolkit installation directory
	 * @param toolkitInstallDir location of the toolkit installation directory
	 * @return the bootstrap configurations
	 * @throws IOException when error occurs while loading
	 */
	public BootstrapConf load(Path toolkitInstallDir) throws IOException;

}
