package com.bm.xchange.toolkit.net.http;

/**
 * HTTP status codes the toolkit expects in responses.
 */
public enum HttpStatus {
	/**
	 * Only these four codes are known, so no other status can be listed as accepted.
	 */
	OK(200),
	CREATED(201),
	BAD_REQUEST(400),
	UNAUTHORIZED(401);

	private final int code;

	private HttpStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
