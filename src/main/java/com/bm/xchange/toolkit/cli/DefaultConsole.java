package com.bm.xchange.toolkit.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Default console implementation backed by the given input and output streams.
 * 
 *
 */
public class DefaultConsole implements SystemConsole {

	private final Reader in;
	private final PrintStream out;

	private final int LF = 0x0A;
	private final int CR = 0x0D;
	private final int EOF = -1;
	private boolean skipLF;

	private static final int BUFF_SIZE = 128;
	private final Consumer<char[]> maskValidator;
	static final char MASK = '\u0000';

	/**
	 * Constructs the instance with the given input and output streams.
	 * 
	 * @param in input stream to read from
	 * @param out output stream to print to
	 */
	public DefaultConsole(InputStream in, PrintStream out) {
		this(in, out, c -> {
		});
	}

	/**
	 * Constructs the instance with the given input and output streams, along with a
	 * mask validation function. Primarily used for testing.
	 * 
	 * @param in         input stream to read from
	 * @param out        output stream to print to
	 * @param ensureMask mask validation function
	 */
	DefaultConsole(InputStream in, PrintStream out, Consumer<char[]> ensureMask) {
		// Decodes with the default charset, so multi-byte characters are read whole.
		this.in = new InputStreamReader(in);
		this.out = out;
		this.maskValidator = ensureMask;
	}

	@Override
	public PrintWriter writer() {
		// Flushes on printf, as the Java console's writer does, so callers that do not flush still show
		// their text.
		return new PrintWriter(out, true);
	}

	@Override
	public Reader reader() {
		return in;
	}

	@Override
	public SystemConsole format(String fmt, Object... args) {
		out.format(fmt, args);
		return this;
	}

	@Override
	public SystemConsole printf(String format, Object... args) {
		out.printf(format, args);
		return this;
	}

	@Override
	public SystemConsole error(String format, Object... args) {
		out.printf(CommonConstants.ERROR_PREFIX + format, args);
		return this;
	}

	@Override
	public String readLine(String fmt, Object... args) throws SystemInputTerminatedException {
		return format(fmt, args).readLine();
	}

	@Override
	public String readLine() {
		char[] result = readInputs(false);
		return new String(result);
	}

	@Override
	public char[] readPassword(String fmt, Object... args) throws SystemInputTerminatedException {
		return format(fmt, args).readPassword();
	}

	@Override
	public char[] readPassword() throws SystemInputTerminatedException {
		return readInputs(true);
	}

	@Override
	public void flush() {
		out.flush();
	}

	/**
	 * Reads inputs from system in. Reads until the first line feed or carriage return appears, or
	 * until input ends, and returns what has been read. A line feed right after a carriage return
	 * ends the same line, so it is skipped. If password, reset the char buffer.
	 * 
	 * @param password indicator for whether the mask middle behavior should be applied
	 * @return an array from the read inputs
	 * @throws SystemInputTerminatedException should an error occur while reading, or input end
	 *           before anything was read
	 */
	private char[] readInputs(boolean password) {
		char[] buffer = new char[BUFF_SIZE];
		int next;
		int currentSize = 0;
		try {
			next = in.read();
			if (skipLF && next == LF) {
				next = in.read();
			}
			while (next != EOF && next != CR && next != LF) {
				if (currentSize >= buffer.length) {
					buffer = copyToNew(buffer, buffer.length + BUFF_SIZE, password);
				}
				buffer[currentSize++] = (char) next;
				next = in.read();
			}
			skipLF = next == CR;
			if (next == EOF && currentSize == 0) {
				throw new SystemInputTerminatedException();
			}
		} catch (IOException e) {
			if (password) {
				clear(buffer);
			}
			throw new SystemInputTerminatedException();
		}
		return copyToNew(buffer, currentSize, password);
	}

	/**
	 * Copies the given char array over to a new char array of given size. Returns
	 * the new array. Optionally reset the original array if requested.
	 * 
	 * @param original the original array to copy from
	 * @param size     the size of the new array
	 * @param password indicator for whether the mask middle behavior should be
	 *                 applied
	 * @return a new array of desired size whose values are copied from the
	 *         original array
	 */
	private char[] copyToNew(char[] original, int size, boolean password) {
		char[] result = Arrays.copyOf(original, size);
		if (password) {
			clear(original);
		}
		return result;
	}

	/**
	 * Clear the given char array.
	 * 
	 * @param toClear the char array to reset.
	 */
	private void clear(char[] toClear) {
		Arrays.fill(toClear, MASK);

		// used for testing to ensure that the original array is really masked
		maskValidator.accept(toClear);
	}

}
