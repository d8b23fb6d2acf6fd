package com.bm.xchange.toolkit.bootstrap;

import com.bm.xchange.toolkit.io.PersistedProperties;
import com.bm.xchange.toolkit.io.file.FileBackedPropertiesLoader;
import com.bm.xchange.toolkit.io.file.FileSystem;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * Default implementation of {@link BootstrapConfLoader}. Loads from through
 * 'bootstrap.properties' file in the conf directory.
 *
 *
 */
public class BootstrapConfLoaderImpl implements BootstrapConfLoader {

	static final String TOOLKIT_HOME_SYS_PROP_NAME = "cpqtoolkit.home";
	static final String CONF_DIR_NAME = "conf";
	static final String PROPS_FILE_NAME = "bootstrap.properties";

	private final FileSystem fileSystem;
	private final FileBackedPropertiesLoader propsLoader;

	/**
	 * Constructs the instance with the given propsLoader
	 * 
	 * @param fileSystem representation of the file system being used
	 * @param propsLoader responsible for loading bootstrap properties
	 * @throws NullPointerException if any parameter is null
	 */
	public BootstrapConfLoaderImpl(FileSystem fileSystem, FileBackedPropertiesLoader propsLoader) {
		this.fileSystem = Objects.requireNonNull(fileSystem);
		this.propsLoader = Objects.requireNonNull(propsLoader);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Searches for directory in the following order:
	 * <ol>
	 * <li>{@value #TOOLKIT_HOME_SYS_PROP_NAME} system property
	 * <li>Location of the compiled location of this class.
	 * </ol>
	 * The home directory is determined by the folder containing the conf folder.
	 */
	@Override
	public BootstrapConf loadFromDefaultLocation() throws InvalidPathException, IOException {
		return load(getDefaultInstallDir());
	}

	@Override
	public BootstrapConf load(Path toolkitInstallDir) throws IOException {
		// The conf directory and properties file are derived, not checked; loading failure is left
		// to the properties loader.
		Path confDir = toolkitInstallDir.resolve(CONF_DIR_NAME);
		Path propsFile = confDir.resolve(PROPS_FILE_NAME);
		PersistedProperties properties = propsLoader.loadFromFile(propsFile);
		// The conf directory, not the install directory, is handed on, so all conf file lookups
		// are relative to it.
		return new BootstrapConfImpl(confDir, properties, fileSystem);
	}

	/**
	 * Implements the default install directory searcher. Searches for the directory in
	 * the following order:
	 * <ol>
	 * <li>{@value #TOOLKIT_HOME_SYS_PROP_NAME} system property
	 * <li>Location of the compiled location of this class.
	 * </ol>
	 * The install directory is determined by the folder containing the conf
	 * folder.
	 * 
	 * @return the default install directory
	 * @throws InvalidPathException invalid toolkit home directory specified
	 * @throws IOException can't detect by compiled location, or have permission target home directory.
	 */
	protected Path getDefaultInstallDir() throws InvalidPathException, IOException {
		Optional<Path> fromSystemProperty = getInstallDirFromSystemProperty();
		// The system property always wins over the jar location.
		if (fromSystemProperty.isPresent()) {
			return fromSystemProperty.get();
		}
		return getInstallDirFromJarLocation();
	}

	/**
	 * Attempts to obtain the install directory from a system property.
	 * 
	 * @return the install directory
	 * @throws InvalidPathException when the system property specifies an invalid
	 *           install directory
	 * @throws IOException when missing permissions to system property location
	 */
	protected Optional<Path> getInstallDirFromSystemProperty() throws InvalidPathException, IOException {
		String toolkitHome = System.getProperty(TOOLKIT_HOME_SYS_PROP_NAME);
		// An empty value counts as unset and falls through to the jar location.
		if (toolkitHome == null || toolkitHome.isEmpty()) {
			return Optional.empty();
		}
		// The system property directory is created when absent, so a mistyped value still yields a
		// fresh empty directory rather than falling back to the jar location.
		return Optional.of(fileSystem.getOrCreateDirectory(fileSystem.getPath(FileSystems.getDefault(), toolkitHome)));
	}

	/**
	 * Obtains the toolkit home directory by taking the parent of the parent
	 * folder of this class's location
	 * 
	 * @return the install directory
	 * @throws IOException when unable to get the compiled location of this class
	 */
	protected Path getInstallDirFromJarLocation() throws IOException {
		URI jarUri;
		try {
			jarUri = BootstrapConfLoaderImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI();
		} catch (URISyntaxException e) {
			// Wrapped so callers only deal with IOException, as the interface declares.
			throw new IOException(e);
		}

		Path jarPath = fileSystem.getPath(jarUri);
		// Assumes the class sits in a jar inside a folder under the install directory, e.g.
		// home/lib/x.jar gives home; a shallower location makes getParent return null and this
		// throws NullPointerException.
		return jarPath.getParent().getParent();
	}
}
