package com.bm.xchange.toolkit.workspace;

import com.bm.xchange.toolkit.io.file.FileSystem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A workspace folder: it keeps the tool settings in its settings file and the tool log in its log
 * file.
 */
public class Workspace {

	private final Path settingsFile;
	/**
	 * The same Properties is changed and rewritten, so each write holds every loaded setting along
	 * with the new ones.
	 */
	private final Properties settings;
	private final Logger logger;
	private final FileSystem fileSystem;

	Workspace(Path settingsFile, Properties settings, Logger logger, FileSystem fileSystem) {
		this.settingsFile = Objects.requireNonNull(settingsFile);
		this.settings = Objects.requireNonNull(settings);
		this.logger = Objects.requireNonNull(logger);
		this.fileSystem = Objects.requireNonNull(fileSystem);
	}

	public Optional<String> getSetting(String key) {
		return Optional.ofNullable(settings.getProperty(key));
	}

	/**
	 * Sets the given settings and writes them to the settings file.
	 * 
	 * @throws IOException when the settings file cannot be written
	 */
	public void updateSettings(Map<String, String> settingsToUpdate) throws IOException {
		// With nothing to change, the file is not rewritten.
		if (settingsToUpdate.isEmpty()) {
			return;
		}
		// Memory changes before the write, so if the write fails the new values stay in memory but
		// not in the file. A null key or value throws NullPointerException.
		settings.putAll(settingsToUpdate);
		fileSystem.writePropertiesFile(settingsFile, StandardCharsets.UTF_8, settings);
	}

	/**
	 * Returns the logger that writes to the workspace log file.
	 */
	public Logger getLogger() {
		return logger;
	}
}
