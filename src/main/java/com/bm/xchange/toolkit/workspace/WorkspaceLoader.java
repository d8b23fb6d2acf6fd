package com.bm.xchange.toolkit.workspace;

import com.bm.xchange.toolkit.io.file.FileSystem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Loads a {@link Workspace} from its folder.
 */
public class WorkspaceLoader {

	static final String SETTINGS_FILE_NAME = "settings.properties";
	static final String LOG_FILE_NAME = "toolkit.log";

	private final FileSystem fileSystem;

	public WorkspaceLoader(FileSystem fileSystem) {
		this.fileSystem = Objects.requireNonNull(fileSystem);
	}

	/**
	 * Loads the workspace in the given folder, with its saved settings, if any, and a logger
	 * appending to its log file.
	 * 
	 * @throws IOException when the settings cannot be read or the log file cannot be opened
	 */
	public Workspace load(Path directory) throws IOException {
		Path settingsFile = fileSystem.resolve(directory, SETTINGS_FILE_NAME);
		// Without a settings file the workspace starts empty, and the file is first written on an
		// update.
		Properties settings = fileSystem.exists(settingsFile) ? fileSystem.readPropertiesFile(settingsFile, StandardCharsets.UTF_8) : new Properties();

		// Anonymous loggers are not registered by name, so each load gets its own logger and
		// handler.
		Logger logger = Logger.getAnonymousLogger();
		// the log goes to the workspace only, not to the console
		logger.setUseParentHandlers(false);
		// Opened for append, so log lines from earlier runs are kept.
		FileOutputStream logStream = new FileOutputStream(fileSystem.resolve(directory, LOG_FILE_NAME).toFile(), true);
		logger.addHandler(new StreamHandler(logStream, new SimpleFormatter()) {
			@Override
			public synchronized void publish(LogRecord record) {
				super.publish(record);
				// StreamHandler buffers its output, so each record is flushed at once and is not
				// lost if the process ends.
				flush();
			}
		});
		return new Workspace(settingsFile, settings, logger, fileSystem);
	}
}
