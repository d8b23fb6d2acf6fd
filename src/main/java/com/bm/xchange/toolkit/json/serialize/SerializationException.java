package com.bm.xchange.toolkit.json.serialize;

/**
 * An object cannot be turned into JSON.
 */
public class SerializationException extends Exception {

	/**
	 * The cause keeps the Jackson error that made serialization fail.
	 */
	public SerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
