package com.bm.xchange.toolkit.json.syntax;

/**
 * The text given to the JSON parser is not well-formed JSON.
 */
public class JsonSyntaxException extends Exception {

	/**
	 * The cause is null when the input holds no JSON content at all.
	 */
	public JsonSyntaxException(String message, Throwable cause) {
		super(message, cause);
	}
}
