package com.bm.xchange.toolkit.io;

import com.bm.xchange.toolkit.io.file.FileSystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

/**
 * Properties backed by a file: every change is written to the file at once.
 */
public class PersistedProperties {

	private final Path file;
	private final Properties properties;
	private final FileSystem fileSystem;

	/**
	 * @param file the backing file, which need not exist yet
	 * @param properties the values read from the file
	 * @param fileSystem the file system the file is written through
	 */
	public PersistedProperties(Path file, Properties properties, FileSystem fileSystem) {
		this.file = Objects.requireNonNull(file);
		this.properties = Objects.requireNonNull(properties);
		this.fileSystem = Objects.requireNonNull(fileSystem);
	}

	/**
	 * Returns null when the key has never been set or read from the file.
	 */
	public String get(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Sets the value and writes the file, creating it and its folders.
	 * 
	 * @throws NullPointerException when the key or value is null
	 */
	public void put(String key, String value) throws IOException {
		// The whole file is rewritten on every put. If the write fails, the new value stays in
		// memory although the file still holds the old one.
		properties.setProperty(key, value);
		fileSystem.writePropertiesFile(file, StandardCharsets.UTF_8, properties);
	}
}
