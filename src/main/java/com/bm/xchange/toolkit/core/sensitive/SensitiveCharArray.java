package com.bm.xchange.toolkit.core.sensitive;

import java.util.Arrays;
import java.util.Objects;

/**
 * Holds sensitive characters, such as a password, until they are used; {@link #close()} clears
 * them.
 */
public final class SensitiveCharArray implements AutoCloseable {

	private final char[] chars;

	private SensitiveCharArray(char[] chars) {
		this.chars = Objects.requireNonNull(chars);
	}

	/**
	 * Holds the given array itself, not a copy, so that closing clears the caller's array too.
	 */
	public static SensitiveCharArray of(char[] chars) {
		return new SensitiveCharArray(chars);
	}

	public char[] getChars() {
		return chars;
	}

	@Override
	public void close() {
		Arrays.fill(chars, '\u0000');
	}
}
