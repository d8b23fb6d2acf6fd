package com.bm.xchange.toolkit.cli;

import java.io.Console;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * System console implementation using Java Console
 * 
 *
 */
public class JavaConsole implements SystemConsole {

	private final Console console;

	/**
	 * Constructs the instance with a Java Console
	 * 
	 * @throws NullPointerException if java console not available
	 */
	public JavaConsole() {
		// Fails at construction when no interactive console exists, such as with redirected input;
		// DefaultConsole serves that case.
		console = Objects.requireNonNull(System.console(), "Console required");
	}

	@Override
	public PrintWriter writer() {
		return console.writer();
	}

	@Override
	public Reader reader() {
		return console.reader();
	}

	@Override
	public SystemConsole format(String fmt, Object... args) {
		console.format(fmt, args);
		return this;
	}

	@Override
	public SystemConsole printf(String format, Object... args) {
		console.printf(format, args);
		return this;
	}

	@Override
	public SystemConsole error(String format, Object... args) {
		// The prefix is joined before formatting, so a "%" in the prefix would be read as a format
		// specifier.
		console.printf(CommonConstants.ERROR_PREFIX + format, args);
		return this;
	}

	@Override
	public String readLine(String fmt, Object... args) throws SystemInputTerminatedException {
		return readNonNull(() -> console.readLine(fmt, args));
	}

	@Override
	public String readLine() throws SystemInputTerminatedException {
		return readNonNull(console::readLine);
	}

	@Override
	public char[] readPassword(String fmt, Object... args) throws SystemInputTerminatedException {
		// Passwords are returned as char arrays so callers can clear them after use.
		return readNonNull(() -> console.readPassword(fmt, args));
	}

	@Override
	public char[] readPassword() throws SystemInputTerminatedException {
		return readNonNull(console::readPassword);
	}

	@Override
	public void flush() {
		console.flush();
	}

	/**
	 * Reads non-null values.
	 * 
	 * @param readMethod parametrized method used to do the read operation
	 * @return input value wrapped by T
	 * @throws SystemInputTerminatedException when input terminated
	 */
	protected <T> T readNonNull(Supplier<T> readMethod) throws SystemInputTerminatedException {
		T input = readMethod.get();
		// Console returns null at end of input; this turns it into an exception so callers never
		// receive null.
		if (input == null) {
			throw new SystemInputTerminatedException();
		}
		return input;
	}

}
