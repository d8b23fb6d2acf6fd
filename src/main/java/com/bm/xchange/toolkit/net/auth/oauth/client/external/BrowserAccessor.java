package com.bm.xchange.toolkit.net.auth.oauth.client.external;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens pages in the user's browser: the command named by the BROWSER environment variable where
 * it is set, else the desktop's browser where there is one.
 */
public class BrowserAccessor {

	static final String BROWSER_ENV = "BROWSER";

	public boolean isSupported() {
		return getBrowserCommand() != null
				|| (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
	}

	/**
	 * Opens the page and returns without waiting for the browser.
	 * 
	 * @throws IOException when the browser cannot be started
	 * @throws UnsupportedOperationException when there is no browser
	 */
	public void browse(URI uri) throws IOException {
		String command = getBrowserCommand();
		// The command is started directly with the URL as its one argument, not through a shell,
		// so BROWSER must name a single program with no arguments of its own.
		if (command != null) {
			new ProcessBuilder(command, uri.toString())
					.redirectOutput(ProcessBuilder.Redirect.INHERIT)
					.redirectError(ProcessBuilder.Redirect.INHERIT)
					.start();
		} else {
			// Reached only when BROWSER is unset or blank. This throws
			// UnsupportedOperationException where the desktop cannot browse, so check
			// isSupported() first.
			Desktop.getDesktop().browse(uri);
		}
	}

	private String getBrowserCommand() {
		String command = System.getenv(BROWSER_ENV);
		return command == null || command.isBlank() ? null : command;
	}
}
