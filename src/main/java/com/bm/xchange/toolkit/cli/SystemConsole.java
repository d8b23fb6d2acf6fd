package com.bm.xchange.toolkit.cli;

import java.io.Flushable;
import java.io.PrintWriter;
import java.io.Reader;

/**
 * Console abstraction over standard input and output, so prompts and reads can be replaced.
 */
public interface SystemConsole extends Flushable {
	/**
	 * Returns a PrintWriter object associated with this console.
	 *
	 * @return a PrintWriter object associated with this console
	 */
	PrintWriter writer();

	/**
	 * Retrieves the Reader object associated with this console.
	 *
	 * @return the Reader object associated with this console
	 */
	Reader reader();

	SystemConsole format(String fmt, Object... args);

	SystemConsole printf(String format, Object... args);

	SystemConsole error(String format, Object... args);

	/**
	 * Throws SystemInputTerminatedException when input ends instead of returning a value.
	 */
	String readLine(String fmt, Object... args) throws SystemInputTerminatedException;

	String readLine() throws SystemInputTerminatedException;

	char[] readPassword(String fmt, Object... args) throws SystemInputTerminatedException;

	char[] readPassword() throws SystemInputTerminatedException;

	@Override
	void flush();
}
