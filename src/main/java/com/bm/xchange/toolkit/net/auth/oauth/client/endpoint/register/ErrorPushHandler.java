/*
 * Records the top-level error and error_description values. Depth and key are tracked the same way
 * as in ClientPushHandler; each getter wraps its value in an Optional that is empty when the
 * member is absent.
 */
package com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register;

import com.bm.xchange.toolkit.json.parse.PushParseHandler;

import java.util.Optional;

/**
 * Reads the error and error_description members of an OAuth error object.
 */
public class ErrorPushHandler implements PushParseHandler {

	private int depth;
	private String key;
	private String error;
	private String errorDesc;

	public Optional<String> getError() {
		return Optional.ofNullable(error);
	}

	public Optional<String> getErrorDesc() {
		return Optional.ofNullable(errorDesc);
	}

	@Override
	public void startObject() {
		depth++;
	}

	@Override
	public void endObject() {
		depth--;
	}

	@Override
	public void startArray() {
		depth++;
	}

	@Override
	public void endArray() {
		depth--;
	}

	@Override
	public void key(String name) {
		if (depth == 1) {
			key = name;
		}
	}

	@Override
	public void value(String text) {
		// Unlike ClientPushHandler, items at depth 2 are skipped; a repeated member overwrites the
		// earlier value.
		if (depth != 1 || key == null) {
			return;
		}
		if ("error".equals(key)) {
			error = text;
		} else if ("error_description".equals(key)) {
			errorDesc = text;
		}
	}
}
