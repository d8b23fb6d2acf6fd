package com.bm.xchange.toolkit.io.file;

import com.bm.xchange.toolkit.io.PersistedProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

/**
 * Loads {@link PersistedProperties} backed by a properties file.
 */
public class FileBackedPropertiesLoader {

	private final FileSystem fileSystem;

	public FileBackedPropertiesLoader(FileSystem fileSystem) {
		this.fileSystem = Objects.requireNonNull(fileSystem);
	}

	/**
	 * Loads the properties of the given file; they are empty when the file does not exist yet.
	 * 
	 * @throws IOException when the file exists but cannot be read
	 */
	public PersistedProperties loadFromFile(Path file) throws IOException {
		// A missing file gives empty properties, and nothing is created until the first put. When
		// the file's existence cannot be determined, it is read and may throw.
		Properties properties = fileSystem.notExists(file) ? new Properties() : fileSystem.readPropertiesFile(file, StandardCharsets.UTF_8);
		return new PersistedProperties(file, properties, fileSystem);
	}
}
