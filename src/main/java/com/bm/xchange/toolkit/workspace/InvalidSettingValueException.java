package com.bm.xchange.toolkit.workspace;

/**
 * Unchecked: a workspace setting holds a value that cannot be used.
 */
public class InvalidSettingValueException extends RuntimeException {

	/**
	 * For example, "The setting x has an invalid value. Detail: y". A null message prints as
	 * "null".
	 */
	public InvalidSettingValueException(String settingKey, String message, Throwable cause) {
		super(String.format("The setting %s has an invalid value. Detail: %s", settingKey, message), cause);
	}
}
